/*
 * Compares, adds and classifies loose SQL values. Numeric type codes go through NumberUtil
 * conversion to long or double, and other types through NumberUtil.toComparable. sqlTypeOf maps a
 * Java object to the java.sql.Types code, or 9000 and 9001 for Row and RowSet, of the kind the
 * other methods take as compareType.
 */
package com.hg.sql;

import com.hg.data.Row;
import com.hg.data.RowSet;
import com.hg.util.HgException;
import com.hg.util.NumberUtil;

import java.sql.Types;
import java.util.Date;

public class ValueOps {

	public static int compareValues(Object a, Object b, int compareType)
			throws HgException {
		// All three numeric types compare as doubles; for example, DOUBLE values 2.5 and 3 give
		// -1.
		if (compareType == Types.BIGINT || compareType == Types.INTEGER
				|| compareType == Types.DOUBLE) {
			double da = NumberUtil.toDouble(a);
			double db = NumberUtil.toDouble(b);
			
			if (da > db)
				return 1;
			else if (da < db)
				return -1;
			
			return 0;
		}
		
		// A null becomes an empty string before comparison, so a null and an empty string compare
		// equal.
		if (a == null)
			a = "";
		if (b == null)
			b = "";
		
		Comparable ca = NumberUtil.toComparable(a);
		Comparable cb = NumberUtil.toComparable(b);
		
		return ca.compareTo(cb);
	}
	
	public static Object add(Object a, Object b, int compareType) {
		// Only BIGINT and INTEGER add as long, so 2 + 3 gives Long 5; every other code, DOUBLE
		// included, gives Double 5.0.
		if (compareType == Types.BIGINT || compareType == Types.INTEGER) {
			long la = NumberUtil.toLong(a);
			long lb = NumberUtil.toLong(b);
			
			return new Long(la + lb);
		}
		
		double da = NumberUtil.toDouble(a);
		double db = NumberUtil.toDouble(b);
		
		return new Double(da + db);
	}
	
	public static Object divide(Object a, Object b) throws HgException {
		double da = NumberUtil.toDouble(a);
		double db = NumberUtil.toDouble(b);
		
		// Always double division, so a zero divisor yields Infinity or NaN instead of throwing.
		return new Double(da / db);
	}
	
	public static Object average(Object a, Object b) {
		double da = NumberUtil.toDouble(a);
		double db = NumberUtil.toDouble(b);
		
		// Mean of exactly two values, for example 3 and 4 give 3.5.
		return new Double((da + db) / 2);
	}
	
	public static Object max(Object a, Object b, int compareType)
			throws HgException {
		// On a tie b is returned, and min behaves the same way.
		if (compareValues(a,b,compareType) > 0)
			return a;
		return b;
	}
	
	public static Object min(Object a, Object b, int compareType)
			throws HgException {
		if (compareValues(a,b,compareType) < 0)
			return a;
		return b;
	}
	
	public static int sqlTypeOf(Object o) {
		// Anything unmatched, null included, is reported as VARCHAR.
		if (o instanceof Boolean)
			return Types.BOOLEAN;
		else if (o instanceof Integer)
			return Types.INTEGER;
		else if (o instanceof Long)
			return Types.BIGINT;
		else if (o instanceof Double)
			return Types.DOUBLE;
		else if (o instanceof Date)
			return Types.DATE;
		else if (o instanceof Row)
			return 9000;
		else if (o instanceof RowSet)
			return 9001;
		else
			return Types.VARCHAR;
	}
}
