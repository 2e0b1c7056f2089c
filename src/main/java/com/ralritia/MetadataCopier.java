/*
 * Copies non-null summary properties into the document's metaMap and does nothing for null info.
 * The subject takes precedence over the title for "title", and the creation time is stored as
 * formatted text.
 */
package com.ralritia;

import org.apache.poi.hpsf.SummaryInformation;

import com.hg.util.DateFormats;

public class MetadataCopier {
	
	public static void copyMetadata(XDoc xdoc, SummaryInformation info) {
		if (info != null) {
			if (info.getSubject() != null) {
				xdoc.metaMap.put("title", info.getSubject());
			} else if (info.getTitle() != null) {
				xdoc.metaMap.put("title", info.getTitle());
			}
			if (info.getAuthor() != null) {
				xdoc.metaMap.put("author", info.getAuthor());
			}
			if (info.getComments() != null) {
				xdoc.metaMap.put("description", info.getComments());
			}
			if (info.getCreateDateTime() != null) {
				xdoc.metaMap.put("createDate", DateFormats.format(info.getCreateDateTime()));
			}
			if (info.getKeywords() != null) {
				xdoc.metaMap.put("keyword", info.getKeywords());
			}
		}
	}

}
