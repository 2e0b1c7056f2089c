package com.hg.sql;

import com.hg.util.HgException;
import com.hg.util.StringUtil;

/** 
 * 
 * REVOKE ::= REVOKE ( ROLE <role> [ , <role> ]... FROM <user> [ , <user> ]... | <item> [ , <item> ]... FROM ( ROLE <role> [ , <role> ]... | [ USER ] <user> [ , <user> ]... ) )<br>
 */
public class RevokeStatement extends SqlStatement {
	private static final int MODE_ROLES_FROM_USERS = 0;
	private static final int MODE_ITEMS_FROM_GRANTEES = 1;
	
	private int mode;
	private String[] items;
	private String[] users;
	private String[] roles;
	
	public RevokeStatement(ExprContext _context,String sql) {
		super(_context,sql);
	}
	
	public void parse() throws HgException {
		// Drops the six-character REVOKE keyword; keywords are found in any case in the upper-case
		// copy u, names are taken from s as written.
		String s = this.sql.substring(6).trim();
		String u = s.toUpperCase();
		
		if (s.length()>4 && u.startsWith("ROLE ")) {
			s = s.substring(4);
			int pos = u.substring(4).indexOf(" FROM ");
			
			if (pos < 0)
				throw new HgException("缺少FROM表达式");
			
			roles = s.substring(0,pos).split(",");
			// Leading spaces are left in place and removed by trimAll; "ROLE a,b FROM u" gives
			// roles "a","b" and users "u".
			users = s.substring(pos+5).split(",");
			
			mode = MODE_ROLES_FROM_USERS;
		} else {
			int pos = u.indexOf(" FROM ");
			
			if (pos < 0)
				throw new HgException("缺少FROM表达式");
			
			// Rights with ON and their tables are one item; otherwise each role is one.
			items = u.substring(0,pos).indexOf(" ON ") > 0 ? new String[] { s.substring(0,pos) } : s.substring(0,pos).split(",");
			// A grantee list starting with ROLE names roles; an optional USER prefix is skipped.
			s = s.substring(pos+5).trim();
			u = s.toUpperCase();
			
			if (u.startsWith("ROLE ")) {
				roles = s.substring(5).split(",");
			} else {
				if (u.startsWith("USER "))
					s = s.substring(5);
				users = s.split(",");
			}
			
			mode = MODE_ITEMS_FROM_GRANTEES;
		}
		
		StringUtil.trimAll(this.items);
		StringUtil.trimAll(this.users);
		StringUtil.trimAll(this.roles);
		
		this.parsed = true;
	}

	public void execute(DbConnection conn) throws HgException {
		super.execute(conn);
		// Events fire before the revoke and only for names that exist; unknown names still go to
		// the pool.
		if (mode==MODE_ROLES_FROM_USERS) {
			for (int i=0;i < users.length;i++) {
				DbConfig user = conn.pool.findUser(users[i]);
				if (user!=null)
					SecurityEvents.fire(conn,"REVOKE_USER",user);
			}
			conn.pool.revokeRolesFromUsers(users,roles);
		} else {
			// roles is non-null only when the grantees were given as ROLE, so it selects the
			// target kind.
			if (roles!=null) {
				for (int i=0;i < roles.length;i++) {
					DbRole role = conn.pool.findRole(roles[i]);
					if (role!=null)
						SecurityEvents.fire(conn,"REVOKE_ROLE",role);
				}
				conn.pool.revokeFromRoles(roles, items);
			} else {
				for (int i=0;i < users.length;i++) {
					DbConfig user = conn.pool.findUser(users[i]);
					if (user!=null)
						SecurityEvents.fire(conn,"REVOKE_USER",user);
				}
				conn.pool.revokeFromUsers(users, items);
			}
		}
	}
}
