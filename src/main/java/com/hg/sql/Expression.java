/*
 * Parses a textual arithmetic or concatenation expression into a binary tree and evaluates it
 * against either one row or a whole row set. parse splits the text at the rightmost top-level '+',
 * '-' or '|'/'||', or failing that at the rightmost '*' or '/', and recurses into both halves.
 * Each leaf is classified as a literal, identifier, function call or subquery, and constant
 * subtrees are folded as soon as both children are parsed. evaluate relies on a prior parse and on
 * row and rowMode being set; it pushes them to the children and yields either one value
 * (resultShape 3) or one value per row in a ValueList (resultShape 4). resolveType, equals,
 * collectIdentifiers, getChildren and isTrue walk the same tree, parsing first when needed.
 */
package com.hg.sql;

import com.hg.data.Field;
import com.hg.data.Row;
import com.hg.data.RowSet;
import com.hg.data.ValueList;
import com.hg.util.HgException;
import com.hg.util.NumberUtil;

import java.sql.Types;
import java.util.ArrayList;

public class Expression extends BaseExpression {
  public DbPool schema;
  private static final int KIND_BOOLEAN = 0;
  private static final int KIND_INTEGER = 1;
  private static final int KIND_DECIMAL = 2;
  private static final int KIND_TEXT = 3;
  public static final int KIND_IDENTIFIER = 4;
  private static final int KIND_CALL = 5;
  private static final int KIND_BINARY = 6;
  public static final int KIND_SUBQUERY = 7;
  /**
   * Node category, one of the KIND_ constants; constant folding rewrites a binary node into one of
   * the four literal kinds.
   */
  public int kind;
  /**
   * A binary node keeps both operands here, while a call or subquery keeps only its delegate in
   * left; literal and identifier leaves, and folded nodes, have both null.
   */
  public BaseExpression left;
  public BaseExpression right;
  /**
   * Operator character at which this node was split; '||' is stored as a single '|'.
   */
  private char operator;
  /**
   * Shared by every instance; names starting with '$' are resolved only through this store, and
   * while it is null such names are not resolved.
   */
  public static VariableStore variables=null;

  public Expression(ExprContext context, String arg) {
    super(context,arg);
  }
  /**
   * Replaces the text and reparses at once, so a parse error surfaces here.
   */
  public void setExpression(String arg) throws HgException {
    text=arg;
    parse();
  }
  /**
   * Precedence comes from search order: additive operators are searched first so they sit nearer
   * the root, and taking the rightmost match makes chains left-associative, e.g. "1-2-3" splits
   * into "1-2" and "3" and folds to -4.
   */
  public void parse() throws HgException {
    if((text.length()>0)) {
      int pos;
  	  // quoteMode is true while the backward scan is inside a quoted literal; quoteJustEnded marks
  	  // a quote that either closes the literal or is half of a doubled '' escape, which the next
  	  // character decides.
  	  boolean quoteMode=false;
  	  boolean quoteJustEnded=false;
  	  int parenCount=0;
  	  String leftStr="";
  	  String rightStr="";
  	  boolean found=false;
      String expr=text.trim();
      // Repeats only to peel one layer of enclosing parentheses at a time; every other path leaves
      // after a single pass.
      while(true) {
      // An empty inner text, as from "()", is treated as a quoted empty text literal.
      if(expr.length()==0)expr="''";
  		//find arithmetic operations
  		for(pos=expr.length()-1; !found && (pos>-1); pos--) {
  			// The scan runs from the end to find the rightmost top-level match; characters in
  			// parentheses are skipped because a ')' seen first drives parenCount below zero until
  			// its '(' brings it back.
  			char ch=expr.charAt(pos);
  			if((ch!='\'') && quoteJustEnded) {
  				quoteMode=false;
  				quoteJustEnded=false;
  			}
  			if(ch=='\'') {
  				if(!quoteMode) {
  					quoteMode=true;
  				} else if(!quoteJustEnded) {
  					quoteJustEnded=true;
  				} else {
  					quoteJustEnded=false;
  				}
  			} else if(!quoteMode && (ch=='(')) {
  				parenCount++;
  			} else if(!quoteMode && (ch==')')) {
  				parenCount--;
  			} else if(!quoteMode && (parenCount==0) &&
  				((ch=='+') || (ch=='-') || (ch=='|')) && ((ch=='|') || !isSign(expr,pos))) {
  	  		// Reached only for '|' or for a sign that isSign rejected; a leading '-' has nothing
  	  		// before it, so "-5" splits into an empty left side, which parses as 0, and folds to
  	  		// 0-5 = -5.
  	  		operator=ch;
  	  		found=true;
  	  		rightStr=expr.substring(pos+1);
  	  		// For "||" the left side must exclude both bars: in "'a'||'b'" the match is at index
  	  		// 4, pos moves to 3, and the halves are "'a'" and "'b'".
  	  		if((ch=='|') && (pos-1>=0) && (expr.charAt(pos-1)=='|'))pos--;
  			  leftStr=expr.substring(0,pos);  
  			}
  		}
  		//find arithmetic operations
  		for(pos=expr.length()-1; !found && (pos>-1); pos--) {
  			// Reached only when no additive operator exists at top level, so '*' and '/' bind
  			// tighter: "2+3*4" is split at '+' first, leaving "3*4" to this loop in the right
  			// child.
  			char ch=expr.charAt(pos);
  			if((ch!='\'') && quoteJustEnded) {
  				quoteMode=false;
  				quoteJustEnded=false;
  			}
  			if(ch=='\'') {
  				if(!quoteMode) {
  					quoteMode=true;
  				} else if(!quoteJustEnded) {
  					quoteJustEnded=true;
  				} else {
  					quoteJustEnded=false;
  				}
  			} else if(!quoteMode && (ch=='(')) {
  				parenCount++;
  			} else if(!quoteMode && (ch==')')) {
  				parenCount--;
  			} else if(!quoteMode && (parenCount==0) &&
  				((ch=='*') || (ch=='/'))
  			) {
  	  		operator=ch;
  	  		found=true;
  	  		leftStr=expr.substring(0,pos);
  			  rightStr=expr.substring(pos+1);
  			}
  		}
      // With no top-level operator, one outer pair of parentheses is stripped, so "(1+2)" is
      // scanned again as "1+2"; "(1)*(2)" is not stripped because its '*' is found first.
      if((!found && (expr.charAt(0)=='(')) && (expr.charAt(expr.length()-1)==')')) {
        // A parenthesized query is not rescanned, so the subquery branch below receives it without
        // the parentheses.
        expr=expr.substring(1,expr.length()-1).trim();
        //parenthesized expression that is not a query: parse its content again
        if(!expr.startsWith("SELECT ") && !expr.startsWith("SELECTX ") && !expr.startsWith("#"))continue;
      }
      break;
      }
      if(!found) {
        // Text enclosed in quotes becomes a VARCHAR literal with its quoting removed.
        if((expr.charAt(0)=='\'') && (expr.charAt(expr.length()-1)=='\'')) {
          type=Types.VARCHAR;
          kind=KIND_TEXT;
          value=SqlNames.unquote(expr);
        }
        else {
	        value=null;
	        // Text containing a dot is tried as a DOUBLE, anything else as a BIGINT; a failed
	        // conversion leaves value null, which sends names such as "t.col" on to the checks
	        // below.
	        if(expr.indexOf('.')>=0) {
	          try { value=Double.valueOf(expr); type=Types.DOUBLE; kind=KIND_DECIMAL; }
	          catch(Exception ignore) { }
	        }
	        else {
		        try { value=Long.valueOf(expr); type=Types.BIGINT; kind=KIND_INTEGER;}
		        catch(Exception ignore) { }
	        }
	        if(value==null) {
	        	// The SubqueryExpression does the query work; the flag tells it whether the text
	        	// begins with "SELECTX ".
	        	if(expr.startsWith("SELECT ") || expr.startsWith("SELECTX ") || expr.startsWith("#")) {
	            kind=KIND_SUBQUERY;
	            left=new SubqueryExpression(context,expr,expr.startsWith("SELECTX "));
	            left.parse();
						}
	          else if(expr.indexOf('(')>0) {
	            // A '(' at index 0 is excluded, so only text with something before its first
	            // parenthesis counts as a call.
	            kind=KIND_CALL;
	            left=new FunctionExpression(context,expr);
	            left.parse();
	          }
	          else if(expr.equals("NULL")){
	          	// NULL is represented as an empty VARCHAR text.
	          	kind=KIND_TEXT;
	          	type=java.sql.Types.VARCHAR;
	          	value="";
	          }
	          else if(expr.equals("TRUE")) {
		        	kind=KIND_BOOLEAN;
		        	type=java.sql.Types.BOOLEAN;
		        	value=Boolean.TRUE;
					}
	          else if(expr.equals("FALSE")) {
		        	kind=KIND_BOOLEAN;
		        	type=java.sql.Types.BOOLEAN;
		        	value=Boolean.FALSE;
					}
	          else {
		  					// Anything else is kept verbatim as a name, resolved at evaluation
		  					// against a row, the context or the shared variable store.
		  					kind=KIND_IDENTIFIER;
		  					value=expr;
		  				}
	        }
        }
      }
      else {
    		// Both halves are full Expressions, so each may split again; the recursion ends at
    		// leaves.
    		left=new Expression(context,leftStr);
    		right=new Expression(context,rightStr);
      	left.parse();
      	right.parse();
    		kind=KIND_BINARY;
      }
    }
    else { //length==0
			// An empty text parses as the integer 0, which is what gives a leading sign its left
			// operand.
			type=Types.BIGINT;
			kind=KIND_INTEGER;
			value=new Long(0);
    }
    // Folding runs after the children have parsed and folded, so constant trees collapse
    // bottom-up: in "1+2*3" the right child becomes 6 first, then this node becomes 7.
    foldConstants();
    parsed=true;
  }
  /**
   * Replaces a binary node whose children are both literals with a literal holding the computed
   * value, using the same type rules as evaluate.
   */
  private void foldConstants() {
  	boolean fold=false;
  	if((kind==Expression.KIND_BINARY) && ((Expression)left).isConstant() && ((Expression)right).isConstant()) {
  		fold=true;
  	}
  	if(!fold)return;
  	Object leftObj=left.value;
  	Object rightObj=right.value;
  	if(operator=='-') {
    	if((left.type==Types.BIGINT) && (right.type==Types.BIGINT)) {
        type=Types.BIGINT;
        result=new Long(NumberUtil.toLong(leftObj)-NumberUtil.toLong(rightObj));
      }
      else {
        type=Types.DOUBLE;
       	result=new Double(NumberUtil.toDouble(leftObj)-NumberUtil.toDouble(rightObj));
      }
    }
    else if(operator=='*') {
    	if((left.type==Types.BIGINT) && (right.type==Types.BIGINT)) {
        type=Types.BIGINT;
        result=new Long(NumberUtil.toLong(leftObj)*NumberUtil.toLong(rightObj));
      }
      else {
        type=Types.DOUBLE;
       	result=new Double(NumberUtil.toDouble(leftObj)*NumberUtil.toDouble(rightObj));
      }
    }
    else if(operator=='/') {
      type=Types.DOUBLE;
      // A constant zero divisor yields Double.MAX_VALUE.
      if(NumberUtil.toDouble(rightObj)==0) result=new Double(Double.MAX_VALUE);
      else result=new Double(NumberUtil.toDouble(leftObj)/NumberUtil.toDouble(rightObj));
    }
    else if((operator=='+') || (operator=='|')) {
    	// '+' stays integral only when both sides are BIGINT; '|', or either side being VARCHAR,
    	// means concatenation, e.g. 'a'+1 gives "a1"; other mixed numbers add as DOUBLE, e.g.
    	// 7+2.5 gives 9.5.
    	if(((operator=='+') && ((left.type==Types.BIGINT) && (right.type==Types.BIGINT)))) {
        type=Types.BIGINT;
        result=new Long(NumberUtil.toLong(leftObj)+NumberUtil.toLong(rightObj));
      }
      else if((operator=='|') || (left.type==Types.VARCHAR) || (right.type==Types.VARCHAR)) {
        type=Types.VARCHAR;
        result=new StringBuffer(String.valueOf(NumberUtil.asString(leftObj))).append(NumberUtil.asString(rightObj)).toString();
      }
      else {
        type=Types.DOUBLE;
        result=new Double(NumberUtil.toDouble(leftObj)+NumberUtil.toDouble(rightObj));
      }
    }
  	// Once its children are dropped the node has a literal kind, so it counts as constant to its
  	// parent and folding can continue upward.
  	left=null;
  	right=null;
  	if(type==java.sql.Types.BOOLEAN)kind=KIND_BOOLEAN;
  	else if(type==java.sql.Types.BIGINT)kind=KIND_INTEGER;
  	else if(type==java.sql.Types.DOUBLE)kind=KIND_DECIMAL;
  	else if(type==java.sql.Types.VARCHAR)kind=KIND_TEXT;
  	this.value=result;
  }
  /**
   * Computes result and type for the current row context, which the caller sets beforehand: with
   * rowMode 1, row must be a Row, otherwise a RowSet.
   */
  public void evaluate(DbConnection jdbcConnection) throws HgException {
  	super.evaluate(jdbcConnection);
  	// Children share this node's row context, so every delegate evaluated below sees the same row
  	// or row set.
  	if(left!=null) {
  		left.row=row;
  		left.rowMode=rowMode;
  	}
  	if(right!=null) {
  		right.row=row;
  		right.rowMode=rowMode;
  	}
  	if((kind==KIND_BOOLEAN) ||
  		 (kind==KIND_INTEGER) ||
  		 (kind==KIND_DECIMAL) ||
  		 (kind==KIND_TEXT)
  	) {
			if(kind==KIND_BOOLEAN)type=Types.BOOLEAN;
			else if(kind==KIND_INTEGER)type=Types.BIGINT;
			else if(kind==KIND_DECIMAL)type=Types.DOUBLE;
			else if(kind==KIND_TEXT)type=Types.VARCHAR;
			//row mode 1: single row, otherwise a whole row set
			if(rowMode==1) {
				resultShape=3;
				result=value;
			}
  		else {
				// A literal is the same for every row, so in row-set mode it is copied once per
				// row to match the column lists that other operands produce.
				resultShape=4;
				int recs=((RowSet)row).size();
				ValueList ar=new ValueList(type);
				for(int i=0;i<recs;i++)ar.addObj(value);
				result=ar;
  		}
  	}
  	else if(kind==KIND_IDENTIFIER) {
			if(rowMode==1) {
				resultShape=3;
				Field fld=null;
				if(row!=null) {
					// A leading ':' forces a context lookup and skips the row's fields.
					if(((String)value).charAt(0)!=':') {
  					Row intRow=(Row)row;
						fld=intRow.getField((String)value);
						if(fld!=null) {
	    				type=fld.type;
							result=intRow.get((String)value);
		    		}
					}
				}
				if(fld==null) {
		    	// '$' names come only from the shared store with the '$' stripped; other names go
		    	// to the context, with a leading ':' stripped.
		    	if(((String)value).charAt(0)=='$') {
		  			if(variables!=null) {
		  				result=variables.getValue(jdbcConnection,((String)value).substring(1));
	    				type=typeOf(result);
		  			}
		    	}
		    	else {
		        if(((String)value).charAt(0)!=':')result=lookupVariable((String)value);
		        else result=lookupVariable(((String)value).substring(1));
		    		if(result!=null) {
		    			// A list value is reduced to its first element because this mode produces
		    			// one value.
		    			if((result instanceof ValueList) && (((ValueList)result).size()>0))result=((ValueList)result).getObj(0);
	    				type=typeOf(result);
		    		}
		    		else {
		    			// An unknown name evaluates to an empty VARCHAR instead of failing.
		    			type=java.sql.Types.VARCHAR;
		    			result="";
		    		}
		    	}
		    }
			}
			else {
				resultShape=4;
				result=null;
				RowSet intRow=(RowSet)row;
				Field fld=null;
				if(row!=null) {
					// A matching field yields that column across all rows of the set.
					fld=intRow.getField((String)value);
					if(fld!=null) {
    				type=fld.type;
    				ValueList result2=new ValueList(type);
						for(int i=0;i<intRow.size();i++)result2.addObj(intRow.get(i).get((String)value));
						result=result2;
		    	}
		    }
		    if(fld==null) {
		    	if(((String)value).charAt(0)=='$')result=(variables!=null)?variables.getValue(jdbcConnection,((String)value).substring(1)):null;
		    	else if(((String)value).charAt(0)==':')result=lookupVariable(((String)value).substring(1));
		    	else result=lookupVariable((String)value);
		    	ValueList result2;
		    	if(result!=null) {
	    			type=typeOf(result);
						result2=new ValueList(type);
						for(int i=0;i<intRow.size();i++)result2.addObj(result);
						result=result2;
		    	}
		    	else {
		    		// An unresolved name becomes a list of empty texts with type 0, one per row.
		    		type=0;
						result2=new ValueList();
						for(int i=0;i<intRow.size();i++)result2.addObj("");
						result=result2;
		    	}
		    }
			}
  	}
  	else if(kind==KIND_BINARY) {
  		left.evaluate(jdbcConnection);
			right.evaluate(jdbcConnection);
			Object    	  resultLeftObj=null;
			Object    	  resultRightObj=null;
  		// If either side is a single value, any list side is collapsed to one value and the
  		// operation is scalar; only two lists combine element-wise, with the loops reading as many
  		// entries from the right list as the left list holds.
  		if((left.resultShape==3) || (right.resultShape==3)) {
  			resultShape=3;
  			if(left.resultShape==4)((Expression)left).collapseList();
  			if(right.resultShape==4)((Expression)right).collapseList();
    		resultLeftObj=left.result;
    		resultRightObj=right.result;
  		}
  		else {
  			resultShape=4;
  		}
    	if(operator=='-') {
	    	if((left.type==Types.BIGINT) && (right.type==Types.BIGINT)) {
	        type=Types.BIGINT;
	        if(resultShape==3)result=new Long(NumberUtil.toLong(resultLeftObj)-NumberUtil.toLong(resultRightObj));
	        else {
	        	ValueList ar1=(ValueList)left.result;
	        	ValueList ar2=(ValueList)right.result;
	        	ValueList ar3=new ValueList(Types.BIGINT);
	        	for(int i=0;i<ar1.size();i++)ar3.addObj(new Long(NumberUtil.toLong(ar1.getObj(i))-NumberUtil.toLong(ar2.getObj(i))));
	        	result=ar3;
	        	return;//column result
	        }
	      }
	      else {
	        type=Types.DOUBLE;
	        if(resultShape==3)result=new Double(NumberUtil.toDouble(resultLeftObj)-NumberUtil.toDouble(resultRightObj));
	        else {
	        	ValueList ar1=(ValueList)left.result;
	        	ValueList ar2=(ValueList)right.result;
	        	ValueList ar3=new ValueList(Types.DOUBLE);
	        	for(int i=0;i<ar1.size();i++)ar3.addObj(new Double(NumberUtil.toDouble(ar1.getObj(i))-NumberUtil.toDouble(ar2.getObj(i))));
	        	result=ar3;
	        	return;//column result
	        }
	       }
	    }
	    else if(operator=='*') {
	    	if((left.type==Types.BIGINT) && (right.type==Types.BIGINT)) {
	        type=Types.BIGINT;
	        if(resultShape==3)result=new Long(NumberUtil.toLong(resultLeftObj)*NumberUtil.toLong(resultRightObj));
	        else {
	        	ValueList ar1=(ValueList)left.result;
	        	ValueList ar2=(ValueList)right.result;
	        	ValueList ar3=new ValueList(Types.BIGINT);
	        	for(int i=0;i<ar1.size();i++)ar3.addObj(new Long(NumberUtil.toLong(ar1.getObj(i))*NumberUtil.toLong(ar2.getObj(i))));
	        	result=ar3;
	        	return;//column result
	        }
	      }
	      else {
	        type=Types.DOUBLE;
	        if(resultShape==3)result=new Double(NumberUtil.toDouble(resultLeftObj)*NumberUtil.toDouble(resultRightObj));
	        else {
	        	ValueList ar1=(ValueList)left.result;
	        	ValueList ar2=(ValueList)right.result;
	        	ValueList ar3=new ValueList(Types.DOUBLE);
	        	for(int i=0;i<ar1.size();i++)ar3.addObj(new Double(NumberUtil.toDouble(ar1.getObj(i))*NumberUtil.toDouble(ar2.getObj(i))));
	        	result=ar3;
	        	return;//column result
	        }
	      }
	    }
	    else if(operator=='/') {
	      type=Types.DOUBLE;
	      // Scalar division by zero gives Double.MAX_VALUE, while in the element-wise loop a zero
	      // divisor gives 0 for that row.
	      if((resultShape==3) && (NumberUtil.toDouble(resultRightObj)==0)) result=new Double(Double.MAX_VALUE);
	      else {
		        if(resultShape==3)result=new Double(NumberUtil.toDouble(resultLeftObj)/NumberUtil.toDouble(resultRightObj));
		        else {
		        	ValueList ar1=(ValueList)left.result;
		        	ValueList ar2=(ValueList)right.result;
		        	ValueList ar3=new ValueList(Types.DOUBLE);
		        	for(int i=0;i<ar1.size();i++) {
		        		if(NumberUtil.toDouble(ar2.getObj(i))==0)ar3.addObj(new Double(0));
		        		else ar3.addObj(new Double(NumberUtil.toDouble(ar1.getObj(i))/NumberUtil.toDouble(ar2.getObj(i))));
		        	}
		        	result=ar3;
		        	return;//column result
		        }
	      }
	    }
	    else if((operator=='+') || (operator=='|')) {
	    	if(((operator=='+') && ((left.type==Types.BIGINT) && (right.type==Types.BIGINT)))) {
	        type=Types.BIGINT;
	        if(resultShape==3)result=new Long(NumberUtil.toLong(resultLeftObj)+NumberUtil.toLong(resultRightObj));
	        else {
	        	ValueList ar1=(ValueList)left.result;
	        	ValueList ar2=(ValueList)right.result;
	        	ValueList ar3=new ValueList(Types.BIGINT);
	        	for(int i=0;i<ar1.size();i++)ar3.addObj(new Long(NumberUtil.toLong(ar1.getObj(i))+NumberUtil.toLong(ar2.getObj(i))));
	        	result=ar3;
	        	return;//column result
	        }
	      }
	      else if((operator=='|') || (left.type==Types.VARCHAR) || (right.type==Types.VARCHAR)) {
	        type=Types.VARCHAR;
	        if(resultShape==3)result=new StringBuffer(String.valueOf(NumberUtil.asString(resultLeftObj))).append(NumberUtil.asString(resultRightObj)).toString();
	        else {
	        	ValueList ar1=(ValueList)left.result;
	        	ValueList ar2=(ValueList)right.result;
	        	ValueList ar3=new ValueList();
	        	for(int i=0;i<ar1.size();i++)ar3.addObj(new StringBuffer(String.valueOf(NumberUtil.asString(ar1.getObj(i)))).append(NumberUtil.asString(ar2.getObj(i))).toString());
	        	result=ar3;
	        	return;//column result
	        }
	      }
	      else {
	        type=Types.DOUBLE;
	        if(resultShape==3)result=new Double(NumberUtil.toDouble(resultLeftObj)+NumberUtil.toDouble(resultRightObj));
	        else {
	        	ValueList ar1=(ValueList)left.result;
	        	ValueList ar2=(ValueList)right.result;
	        	ValueList ar3=new ValueList(Types.DOUBLE);
	        	for(int i=0;i<ar1.size();i++)ar3.addObj(new Double(NumberUtil.toDouble(ar1.getObj(i))+NumberUtil.toDouble(ar2.getObj(i))));
	        	result=ar3;
	        	return;//column result
	        }
	      }
	    }
  	} //kind==KIND_BINARY
  	else if(kind==KIND_CALL) {
			// The delegate is evaluated first; its type then decides how its result is reduced.
			left.evaluate(jdbcConnection);
			//9001: row set result, 9000: single row result
  		if(left.type==9001) {
  			RowSet rs=(RowSet)left.result;
    		// Unless this node's own type is already 9001, a row-set result is reduced to its
    		// first cell, typed by its first field; a set with fields but no rows gives "", and
    		// one with no fields only sets the type to VARCHAR.
    		if(type!=9001) {
		      if(rs.fieldSize()>0) {
		      	type=rs.fieldAt(0).type;
		      	if(rs.size()>0) {
		      		result=rs.getCellValue(0,0);
		      	}
		      	else result="";
		      }
		      else type=Types.VARCHAR;
    		}
    		else {
    			result=rs;
    		}
  		}
  		else if(left.type==9000) {
  			// A single-row result is reduced to the value of its first field.
  			Row rec=(Row)left.result;
  			if(rec.fieldSize()>0) {
  				type=rec.fieldAt(0).type;
  				result=rec.get(rec.fieldAt(0).name);
  			}
  			else type=Types.VARCHAR;
  		}
  		else {
	  		// Any other result passes through unchanged, including its shape.
	  		resultShape=left.resultShape;
	  		type=left.type;
	  		result=left.result;
  		}
  	} //kind==Expression.KIND_CALL
  	else if(kind==KIND_SUBQUERY) {
			// In single-row mode each field of the current row is copied into the subquery's
			// parameters under its full field name before the query runs, so the query can refer
			// to the outer row.
			if((row!=null) && (rowMode==1)) {
        Row intRow=(Row)row;
    		for(int i=0;i<intRow.fieldSize();i++) {
    			String name=intRow.fullFieldNameAt(i);
    			left.context.parameters.put(name,intRow.get(name));
    		}
			}
			left.evaluate(jdbcConnection);
  		// The subquery's row set is reduced like a function's row set above.
  		RowSet rs=(RowSet)left.result;
  		if(type!=9001) {
	      if(rs.fieldSize()>0) {
	      	type=rs.fieldAt(0).type;
	      	if(rs.size()>0) {
	      		result=rs.getCellValue(0,0);
	      	}
	      	else result="";
	      }
	      else type=Types.VARCHAR;
  		}
  		else {
  			result=rs;
  		}
  	} //kind==Expression.KIND_SUBQUERY
  }
  /**
   * A '+' or '-' right after another operator is the operand's sign: "2*-3" is 2 times -3.
   */
  private static boolean isSign(String expr,int pos) {
  	String before=expr.substring(0,pos).trim();
  	return before.length()>0 && "*/+-|".indexOf(before.charAt(before.length()-1))>=0;
  }
  /**
   * Maps a runtime value to a type code; Row gives 9000 and RowSet 9001, matching the codes the
   * call branch tests, and anything else, including null, counts as VARCHAR.
   */
  private static int typeOf(Object value) {
  	int type=Types.VARCHAR;
  	if(value instanceof Double)type=Types.DOUBLE;
  	else if(value instanceof Long)type=Types.BIGINT;
  	else if(value instanceof Boolean)type=Types.BOOLEAN;
  	else if(value instanceof Row)type=9000;
  	else if(value instanceof RowSet)type=9001;
  	return type;
  }
  /**
   * Returns null when there is no context, which the callers treat as an unknown name.
   */
  private Object lookupVariable(String identifier) {
    if(context!=null)return context.getValue(identifier);
    else return null;
  }
  /**
   * Turns a list result into one value: the common value if every entry is equal (null matches
   * only null), "" if any two differ, and null for an empty list; e.g. [5,5,5] gives 5 and [5,6]
   * gives "".
   */
  public void collapseList() throws HgException {
  	Object resultObj=null;
  	ValueList ar=(ValueList)result;
		if(ar.size()>0)resultObj=ar.getObj(0);
    for(int i=1;i<ar.size();i++) {
    	if((ar.getObj(i)==null)?(resultObj!=null):!ar.getObj(i).equals(resultObj)) {
    		resultObj="";
    		break;
    	}
    }
    result=resultObj;
    resultShape=3;
  }
  /**
   * True if either child subtree reports true, checking left first and skipping right once left is
   * true; a node with no children reports false.
   */
  public boolean isTrue() throws HgException {
		if(!parsed)parse();
		boolean result=false;
		if(left!=null) {
			if(left instanceof FunctionExpression)result=((FunctionExpression)left).isTrue();
			else if(left instanceof Expression)result=((Expression)left).isTrue();
		}
		if(!result && (right!=null)) {
			if(right instanceof FunctionExpression)result=((FunctionExpression)right).isTrue();
			else if(right instanceof Expression)result=((Expression)right).isTrue();
		}
		return result;
  }
  /**
   * Returns up to two children; a folded constant has none.
   */
  public ArrayList getChildren(DbConnection jdbcConnection) throws HgException {
  	ArrayList result=new ArrayList();
		if(!parsed)parse();
  	if(left!=null)result.add(left);
  	if(right!=null)result.add(right);
  	return result;
	}
  /**
   * Only the literal kinds qualify, including a folded binary node; identifiers, calls and
   * subqueries do not.
   */
  public boolean isConstant() {
  	boolean result=true;
  	if((kind==KIND_BOOLEAN) ||
  		 (kind==KIND_INTEGER) ||
  		 (kind==KIND_DECIMAL) ||
  		 (kind==KIND_TEXT)
  	) {
  		result=true;
  	}
  	else result=false;
  	return result;
  }
  /**
   * Adds each identifier name once, in order of first appearance with left before right,
   * descending into function calls but not into subqueries.
   */
  public void collectIdentifiers(ArrayList ar) throws HgException {
  	if(!parsed) parse();
  	if(kind==KIND_IDENTIFIER) {
  		if(!ar.contains(value))ar.add(value);
  	}
  	else if(kind==KIND_BINARY) {
  		((Expression)left).collectIdentifiers(ar);
  		((Expression)right).collectIdentifiers(ar);
  	}
  	else if(kind==KIND_CALL) {
  		((FunctionExpression)left).collectIdentifiers(ar);
  	}
  }
  /**
   * Structural comparison after parsing both sides, with parse errors ignored; identifiers match
   * when one is a dot-qualified form of the other, so "t.price" equals "price".
   */
  public boolean equals(Object obj) {
  	boolean result;
  	if(this==obj)result=true;
  	else if(obj instanceof Expression) {
  		Expression intObj=(Expression)obj;
  		if(!intObj.parsed)try { intObj.parse(); } catch(HgException ignore){}
  		if(!parsed)try { parse(); } catch(HgException ignore){}
  		if(intObj.kind==kind) {
  			if((kind==KIND_BOOLEAN) ||
  				 (kind==KIND_INTEGER) ||
  				 (kind==KIND_DECIMAL) ||
  				 (kind==KIND_TEXT))result=intObj.value.equals(value);
  			else if(kind==KIND_IDENTIFIER) {
  				String str1=(String)value;
  				String str2=(String)intObj.value;
  				result=((str1.equals(str2)) || str1.endsWith(new StringBuffer(".").append(str2).toString())
  					|| str2.endsWith(new StringBuffer(".").append(str1).toString()));
  			}
  			else if(kind==KIND_BINARY) {
  				// Binary nodes match only with the same operator and pairwise equal children, so
  				// operand order matters: "a+b" does not equal "b+a".
  				if((operator==intObj.operator) && left.equals(intObj.left) && right.equals(intObj.right))result=true;
  				else result=false;
  			}
  			else if(kind==KIND_CALL) {
  				result=left.equals(intObj.left);
  			}
  			else if(kind==KIND_SUBQUERY) {
  				// Subqueries compare by their query text alone.
  				result=((SubqueryExpression)left).queryText.equals(((SubqueryExpression)intObj.left).queryText);
  			}
  			else result=false;
  		}
  		else result=false;
  	}
  	else result=false;
  	return result;
  }
  /**
   * Derives the result type from the row's field definitions without evaluating any values, using
   * the same rules as evaluate; names not found in the row, calls and subqueries stay VARCHAR.
   */
  public void resolveType(Row row) throws HgException {
  	if(!parsed) parse();
	  type=Types.VARCHAR;
  	if((kind==KIND_BOOLEAN) ||
  		 (kind==KIND_INTEGER) ||
  		 (kind==KIND_DECIMAL) ||
  		 (kind==KIND_TEXT)) {
			if(kind==KIND_BOOLEAN)type=Types.BOOLEAN;
			else if(kind==KIND_INTEGER)type=Types.BIGINT;
			else if(kind==KIND_DECIMAL)type=Types.DOUBLE;
			else if(kind==KIND_TEXT)type=Types.VARCHAR;
  	}
  	else if(kind==KIND_IDENTIFIER) {
  		Field fld=null;
  		fld=row.getField((String)value);
  		if(fld!=null) type=fld.type;
  	}
		else if(kind==KIND_BINARY) {
	    ((Expression)left).resolveType(row);
	    ((Expression)right).resolveType(row);
	    if(operator=='-') {
	    	// Reads the children's type fields after the children have been resolved.
	    	if((left.type==Types.BIGINT) && (right.type==Types.BIGINT)) {
	        type=Types.BIGINT;
	      }
	      else {
	        type=Types.DOUBLE;
	      }
	    }
	    else if(operator=='*') {
	    	if((left.type==Types.BIGINT) && (right.type==Types.BIGINT)) {
	        type=Types.BIGINT;
	      }
	      else {
	        type=Types.DOUBLE;
	      }
	    }
	    else if(operator=='/') {
	      type=Types.DOUBLE;
	    }
	    else if((operator=='+') || (operator=='|')) {
	    	if(((operator=='+') && ((left.type==Types.BIGINT) && (right.type==Types.BIGINT)))) {
	        type=Types.BIGINT;
	      }
	      else if((operator=='|') || (left.type==Types.VARCHAR) || (right.type==Types.VARCHAR)) {
	        type=Types.VARCHAR;
	      }
	      else {
	        type=Types.DOUBLE;
	      }
	    }
		}
  }
}
