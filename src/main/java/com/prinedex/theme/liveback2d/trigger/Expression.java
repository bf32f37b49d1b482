/*
 * Parses a small function-call language, such as PLUS(2,3) or SETLVAR(n,1);GETLVAR(n), from a
 * StringBuffer into a tree of Expression nodes, and evaluates that tree against an ActionHost, a
 * source object and a param object. Expression.parse picks the node class from the text's prefix.
 * Each node's parseArgs then consumes its own arguments from the same buffer, recursing through
 * parse and rejecting operands of the wrong kind through the is*Operand checks. Each node yields
 * one kind of value (long, float, boolean or string) or performs an action, depending on which
 * compute method or run its base class leaves open; the base classes make the others throw
 * IllegalAccessException, which evalLong, evalFloat, evalBoolean, evalString and execute turn into
 * defaults. A ';' after an operation links the following expression through next, so an action can
 * run before a value is read.
 */
package com.prinedex.theme.liveback2d.trigger;

public abstract class Expression {
	/**
	 * Continuation parsed after a ';'. Any node may receive one through Expression.parseArgs, but
	 * a Literal never does, because its parseArgs does not call the base version. ChainedOperation
	 * reads its value from this field, execute runs it after this node's action, and the
	 * is*Operand checks only step past it when this node is a ChainedOperation.
	 */
	protected Expression next = null;

	/**
	 * True only when op is a chain made wholly of ChainedOperation nodes: it follows next past
	 * each ChainedOperation that has one, and accepts only if the last node is also a
	 * ChainedOperation. So SETLVAR(a,1);NULL() passes, SETLVAR(a,1);GETLVAR(a) fails because its
	 * tail yields a long, and null gives false.
	 */
	static boolean isActionOperand(Expression op) {
		while (op != null) {
			if (op instanceof ChainedOperation && op.next != null) {
				op = op.next;
				continue;
			}
			if (op.next == null && op instanceof ChainedOperation) {
				return true;
			}
			return false;
		}
		return false;
	}

	/**
	 * Each compute method either returns this node's value of that kind or throws
	 * IllegalAccessException to say the node does not yield it. Code outside the node goes through
	 * the matching eval method, which swaps the exception for a default value.
	 */
	protected abstract boolean computeBoolean(ActionHost target,
			Object source, Object param) throws IllegalAccessException;

	protected abstract long computeLong(ActionHost target, Object source,
			Object param) throws IllegalAccessException;

	protected abstract String computeString(ActionHost target,
			Object source, Object param) throws IllegalAccessException;

	/**
	 * Performs this node's side effect. Value-only nodes throw IllegalAccessException here, and
	 * execute uses that to stop walking a chain without raising an error.
	 */
	protected abstract void run(ActionHost target, Object source, Object param)
			throws IllegalAccessException;
	
	protected abstract float computeFloat(ActionHost target, Object source, Object param)
			throws IllegalAccessException;


	/**
	 * Shape NAME(bool,bool). It parses two boolean operands separated by ',' and closed by ')',
	 * then lets the base parseArgs pick up an optional ';' continuation. Any failure returns
	 * false, which makes the enclosing parse return null.
	 */
	private static abstract class BinaryBooleanOperation extends NoBooleanOperation {
		protected Expression lhs;
		protected Expression rhs;

		@Override
		protected boolean parseArgs(StringBuffer args) {
			// The operand is parsed first. A nested operation consumes text through its own ')',
			// but a Literal consumes nothing, so the comma search below finds the delimiter that
			// ends either kind. For 'true,false)' the literal reads 'true' and the comma is at
			// index 4.
			Expression arg = Expression.parse(args);
			if (!isBooleanOperand(arg)) {
				return false;
			}
			this.lhs = arg;

			int pos = args.indexOf(",");
			if (pos < 0) {
				return false;
			}
			// Deletes the first operand's leftover text and the comma, so 'true,false)' becomes
			// 'false)' before the second operand is parsed.
			args.delete(0, pos + 1);
			arg = Expression.parse(args);
			if (!isBooleanOperand(arg)) {
				return false;
			}
			this.rhs = arg;

			// After the second operand, the first ')' left in the buffer closes this call.
			// Deleting through it hands any following ';', ',' or ')' to the base parseArgs and
			// then to the enclosing call.
			pos = args.indexOf(")");
			if (pos < 0) {
				return false;
			}
			args.delete(0, pos + 1);

			// This is Expression.parseArgs, which takes a ';' continuation if one follows; its
			// result becomes this node's parse result.
			return super.parseArgs(args);
		}
	}

	/**
	 * Shape NAME(string,string) yielding a boolean, used by EQUAL. Because isStringOperand accepts
	 * every Literal, any non-empty text is taken as an operand, including the '5' in EQUAL(5,5).
	 */
	private static abstract class BinaryStringBooleanOperation extends NoBooleanOperation {
		protected Expression lhs;
		protected Expression rhs;

		@Override
		public final boolean parseArgs(StringBuffer args) {
			Expression arg = Expression.parse(args);
			if (!isStringOperand(arg)) {
				return false;
			}
			this.lhs = arg;

			int pos = args.indexOf(",");
			if (pos < 0) {
				return false;
			}
			args.delete(0, pos + 1);
			arg = Expression.parse(args);
			if (!isStringOperand(arg)) {
				return false;
			}
			this.rhs = arg;

			pos = args.indexOf(")");
			if (pos < 0) {
				return false;
			}
			args.delete(0, pos + 1);

			return super.parseArgs(args);
		}
	}

	private static abstract class BinaryBooleanStringOperation extends
			NoBooleanOperation {
		protected Expression lhs;
		protected Expression rhs;

		@Override
		public final boolean parseArgs(StringBuffer args) {
			Expression arg = Expression.parse(args);
			if (!isStringOperand(arg)) {
				return false;
			}
			this.lhs = arg;

			int pos = args.indexOf(",");
			if (pos < 0) {
				return false;
			}
			args.delete(0, pos + 1);
			arg = Expression.parse(args);
			if (!isBooleanOperand(arg)) {
				return false;
			}
			this.rhs = arg;

			pos = args.indexOf(")");
			if (pos < 0) {
				return false;
			}
			args.delete(0, pos + 1);

			return super.parseArgs(args);
		}
	}

	/**
	 * Shape NAME(long,long) yielding a boolean, used by the comparison operators. Literal operands
	 * must pass Long.parseLong, which does not skip spaces, so EQ(1, 2) fails on the space before
	 * 2.
	 */
	private static abstract class BinaryBooleanLongOperation extends NoBooleanOperation {
		protected Expression lhs;
		protected Expression rhs;

		@Override
		protected final boolean parseArgs(StringBuffer args) {
			Expression arg = Expression.parse(args);
			if (!isLongOperand(arg)) {
				return false;
			}
			this.lhs = arg;

			int pos = args.indexOf(",");
			if (pos < 0) {
				return false;
			}
			args.delete(0, pos + 1);
			arg = Expression.parse(args);
			if (!isLongOperand(arg)) {
				return false;
			}
			this.rhs = arg;

			// The ')' position is used without a check. When no ')' is left, indexOf gives -1 and
			// delete(0, 0) removes nothing, so the base parseArgs sees the buffer unchanged.
			args.delete(0, args.indexOf(")") + 1);

			return super.parseArgs(args);
		}
	}

	/**
	 * Shape NAME(bool) yielding a boolean, used by NOT.
	 */
	private static abstract class UnaryBooleanOperation extends NoBooleanOperation {

		protected Expression operand;

		@Override
		protected boolean parseArgs(StringBuffer args) {
			Expression arg = Expression.parse(args);
			if (!isBooleanOperand(arg)) {
				return false;
			}
			this.operand = arg;

			int pos = args.indexOf(")");
			if (pos < 0) {
				return false;
			}
			args.delete(0, pos + 1);

			return super.parseArgs(args);
		}
	}

	/**
	 * Shape NAME(long) yielding a boolean. BPARAM uses it to turn a numeric id into a boolean
	 * lookup.
	 */
	private static abstract class UnaryBooleanLongOperation extends NoBooleanOperation {

		protected Expression operand;

		@Override
		protected boolean parseArgs(StringBuffer args) {
			Expression arg = Expression.parse(args);
			if (!isLongOperand(arg)) {
				return false;
			}
			this.operand = arg;

			int pos = args.indexOf(")");
			if (pos < 0) {
				return false;
			}
			args.delete(0, pos + 1);

			return super.parseArgs(args);
		}
	}

	/**
	 * Shape NAME(string) yielding a boolean, used by GETBVAR with the variable name as its
	 * operand.
	 */
	private static abstract class UnaryBooleanStringOperation extends NoBooleanOperation {

		protected Expression operand;

		@Override
		protected final boolean parseArgs(StringBuffer args) {
			Expression arg = Expression.parse(args);
			if (!isStringOperand(arg)) {
				return false;
			}
			this.operand = arg;

			int pos = args.indexOf(")");
			if (pos < 0) {
				return false;
			}
			args.delete(0, pos + 1);
			return super.parseArgs(args);
		}
	}

	/**
	 * Shape NAME(long) yielding a float. It extends NoLongOperation, whose only open compute
	 * method is computeFloat. FPARAM and L2F are built on it.
	 */
	private static abstract class UnaryLongOperation extends NoLongOperation {
		protected Expression operand;

		@Override
		protected boolean parseArgs(StringBuffer args) {
			Expression arg = Expression.parse(args);
			if (!isLongOperand(arg)) {
				return false;
			}
			operand = arg;

			// As in BinaryBooleanLongOperation, a missing ')' makes this delete remove nothing.
			args.delete(0, args.indexOf(")") + 1);
			return super.parseArgs(args);
		}
	}

	/**
	 * Shape NAME(float) yielding a float. computeFloat is implemented here as a square root, so
	 * SQRT needs no body of its own.
	 */
	private static abstract class UnaryNumericOperation extends NoLongOperation {
		@Override
		protected float computeFloat(ActionHost target, Object source, Object param) {
			// Math.sqrt works in double, and the result is narrowed to float. SQRT(16) gives 4.0,
			// and a negative operand gives NaN.
			return (float)Math.sqrt(evalFloatOf(operand, target, source, param));
		}
		
		private Expression operand;
		@Override
		protected boolean parseArgs(StringBuffer args) {
			Expression op = Expression.parse(args);
			// isFloatOperand accepts any literal that Float.parseFloat reads, including integers,
			// so SQRT(2) parses.
			if (!isFloatOperand(op)) {
				return false;
			}
			this.operand = op;

			args.delete(0, args.indexOf(")") + 1);
			return super.parseArgs(args);
		}
	}
	
	
	/**
	 * Shape NAME(string) yielding a float. GETFVAR uses it, with the variable name as the operand.
	 */
	private static abstract class UnaryFloatOperation extends NoLongOperation {
		protected Expression operand;

		@Override
		protected boolean parseArgs(StringBuffer args) {
			Expression arg = Expression.parse(args);
			if (!isStringOperand(arg)) {
				return false;
			}
			operand = arg;

			int pos = args.indexOf(")");
			if (pos < 0) {
				return false;
			}
			args.delete(0, pos + 1);
			return super.parseArgs(args);
		}
	}

	/**
	 * Shape NAME(long,long) yielding a long. It extends NoFloatOperation, whose only open compute
	 * method is computeLong, and arithmetic, MIN, MAX and RANDOM are built on it. Example:
	 * PLUS(2,3) leaves '2,3)' here; the literals 2 and 3 are read, the buffer ends empty, and the
	 * base parseArgs returns true with no continuation.
	 */
	private static abstract class BinaryLongOperation extends NoFloatOperation {
		protected Expression lhs;
		protected Expression rhs;

		@Override
		protected boolean parseArgs(StringBuffer args) {
			Expression arg = Expression.parse(args);
			if (!isLongOperand(arg)) {
				return false;
			}
			this.lhs = arg;

			int pos = args.indexOf(",");
			if (pos < 0) {
				return false;
			}
			args.delete(0, pos + 1);
			arg = Expression.parse(args);
			if (!isLongOperand(arg)) {
				return false;
			}
			this.rhs = arg;

			pos = args.indexOf(")");
			if (pos < 0) {
				return false;
			}
			args.delete(0, pos + 1);

			return super.parseArgs(args);
		}
	}

	/**
	 * Shape NAME(float,float) yielding a float, used by PLUSF, MINUSF, MULTIF, DIVF, MINF and
	 * MAXF. Either operand may be a float-valued operation or a literal that Float.parseFloat
	 * accepts.
	 */
	private static abstract class BinaryFloatOperation extends NoLongOperation {
		protected Expression lhs;
		protected Expression rhs;

		@Override
		protected boolean parseArgs(StringBuffer args) {
			Expression arg = Expression.parse(args);
			if (!isFloatOperand(arg)) {
				return false;
			}
			this.lhs = arg;

			int pos = args.indexOf(",");
			if (pos < 0) {
				return false;
			}
			args.delete(0, pos + 1);
			arg = Expression.parse(args);
			if (!isFloatOperand(arg)) {
				return false;
			}
			this.rhs = arg;

			args.delete(0, args.indexOf(")") + 1);

			return super.parseArgs(args);
		}
	}

	/**
	 * Shape NAME(string,string) yielding a long. OBJECTCOUNT reads its two names through it.
	 */
	private static abstract class BinaryLongValueOperation extends
			NoFloatOperation {
		protected Expression lhs;
		protected Expression rhs;

		@Override
		protected boolean parseArgs(StringBuffer args) {
			Expression arg = Expression.parse(args);
			if (!isStringOperand(arg)) {
				return false;
			}
			this.lhs = arg;

			int pos = args.indexOf(",");
			if (pos < 0) {
				return false;
			}
			args.delete(0, pos + 1);
			arg = Expression.parse(args);
			if (!isStringOperand(arg)) {
				return false;
			}
			this.rhs = arg;

			pos = args.indexOf(")");
			if (pos < 0) {
				return false;
			}
			args.delete(0, pos + 1);

			return super.parseArgs(args);
		}
	}

	/**
	 * Shape NAME(string) yielding a long. The operand is a child label or a variable name, as in
	 * TOUCHX(name) or GETLVAR(name).
	 */
	private static abstract class UnaryLongResultOperation extends NoFloatOperation {
		protected Expression operand;

		@Override
		protected boolean parseArgs(StringBuffer args) {
			Expression arg = Expression.parse(args);
			if (!isStringOperand(arg)) {
				return false;
			}
			operand = arg;

			int pos = args.indexOf(")");
			if (pos < 0) {
				return false;
			}
			args.delete(0, pos + 1);
			return super.parseArgs(args);
		}
	}

	/**
	 * Shape NAME(long) yielding a long. LPARAM and LINPUT use the operand as a numeric id.
	 */
	private static abstract class UnaryLongValueOperation extends NoFloatOperation {
		protected Expression operand;

		@Override
		protected boolean parseArgs(StringBuffer args) {
			Expression arg = Expression.parse(args);
			if (!isLongOperand(arg)) {
				return false;
			}
			this.operand = arg;

			int pos = args.indexOf(")");
			if (pos < 0) {
				return false;
			}
			args.delete(0, pos + 1);
			return super.parseArgs(args);
		}
	}

	/**
	 * Shape NAME(float) yielding a long, used by F2L.
	 */
	private static abstract class UnaryLongFloatOperation extends NoFloatOperation {
		protected Expression operand;

		@Override
		protected final boolean parseArgs(StringBuffer args) {
			Expression arg = Expression.parse(args);
			if (!isFloatOperand(arg)) {
				return false;
			}
			this.operand = arg;

			int pos = args.indexOf(")");
			if (pos < 0) {
				return false;
			}
			args.delete(0, pos + 1);
			return super.parseArgs(args);
		}
	}

	/**
	 * Shape NAME(string) yielding a string, used by TEXT, STATE and GETSVAR.
	 */
	private static abstract class UnaryStringResultOperation extends
			NoStringOperation {
		protected Expression operand;

		@Override
		protected boolean parseArgs(StringBuffer args) {
			Expression arg = Expression.parse(args);
			if (!isStringOperand(arg)) {
				return false;
			}
			operand = arg;

			int pos = args.indexOf(")");
			if (pos < 0) {
				return false;
			}
			args.delete(0, pos + 1);
			return super.parseArgs(args);
		}
	}

	/**
	 * Shape NAME(long) yielding a string, used by SPARAM, SINPUT and TOSTRING.
	 */
	private static abstract class UnaryStringValueOperation extends
			NoStringOperation {
		protected Expression operand;

		@Override
		protected boolean parseArgs(StringBuffer args) {
			Expression arg = Expression.parse(args);
			if (!isLongOperand(arg)) {
				return false;
			}
			operand = arg;

			int pos = args.indexOf(")");
			if (pos < 0) {
				return false;
			}
			args.delete(0, pos + 1);
			return super.parseArgs(args);
		}
	}

	/**
	 * Shape NAME(string,float) for an action. SETFVAR stores the float under the name. As a
	 * ChainedOperation it yields a value only through a ';' continuation.
	 */
	private static abstract class BinaryActionOperation extends
			ChainedOperation {
		protected Expression first;
		protected Expression second;

		@Override
		protected boolean parseArgs(StringBuffer args) {
			Expression arg = Expression.parse(args);
			if (!isStringOperand(arg)) {
				return false;
			}
			this.first = arg;

			int pos = args.indexOf(",");
			if (pos < 0) {
				return false;
			}
			args.delete(0, pos + 1);
			arg = Expression.parse(args);
			if (!isFloatOperand(arg)) {
				return false;
			}
			this.second = arg;

			args.delete(0, args.indexOf(")") + 1);

			return super.parseArgs(args);
		}
	}

	/**
	 * Shape NAME(bool,action,action) for CONDITION. Both branches must pass isActionOperand, so
	 * each is one action or a ';' chain of actions, and a branch that yields a value is rejected
	 * at parse time. For example, CONDITION(GT(GETLVAR(n),3),SETLVAR(n,0),NULL()) parses and
	 * leaves the buffer empty.
	 */
	private static abstract class TernaryAction extends ChainedOperation {
		protected Expression first;
		protected Expression second;
		protected Expression third;

		@Override
		protected boolean parseArgs(StringBuffer args) {
			Expression arg = Expression.parse(args);
			if (!isBooleanOperand(arg)) {
				return false;
			}
			this.first = arg;

			int pos = args.indexOf(",");
			if (pos < 0) {
				return false;
			}
			args.delete(0, pos + 1);
			arg = Expression.parse(args);
			// Branches are checked as actions because Condition runs them with execute, not
			// through a compute method.
			if (!isActionOperand(arg)) {
				return false;
			}
			this.second = arg;

			pos = args.indexOf(",");
			if (pos < 0) {
				return false;
			}
			args.delete(0, pos + 1);
			arg = Expression.parse(args);
			if (!isActionOperand(arg)) {
				return false;
			}
			this.third = arg;

			args.delete(0, args.indexOf(")") + 1);

			return super.parseArgs(args);
		}
	}

	/**
	 * Shape NAME(string,string) for an action. SETSVAR stores the second string under the first as
	 * the name.
	 */
	private static abstract class BinaryStringOperation extends ChainedOperation {
		protected Expression first;
		protected Expression second;

		@Override
		protected boolean parseArgs(StringBuffer args) {
			Expression arg = Expression.parse(args);
			if (!isStringOperand(arg)) {
				return false;
			}
			this.first = arg;

			int pos = args.indexOf(",");
			if (pos < 0) {
				return false;
			}
			args.delete(0, pos + 1);
			arg = Expression.parse(args);
			if (!isStringOperand(arg)) {
				return false;
			}
			this.second = arg;

			args.delete(0, args.indexOf(")") + 1);

			return super.parseArgs(args);
		}
	}

	/**
	 * Shape NAME(string,bool) for an action, used by SETBVAR.
	 */
	private static abstract class BinaryActionWithFirst extends ChainedOperation {
		protected Expression first;
		protected Expression second;

		@Override
		protected boolean parseArgs(StringBuffer args) {
			Expression arg = Expression.parse(args);
			if (!isStringOperand(arg)) {
				return false;
			}
			this.first = arg;

			int pos = args.indexOf(",");
			if (pos < 0) {
				return false;
			}
			args.delete(0, pos + 1);
			arg = Expression.parse(args);
			if (!isBooleanOperand(arg)) {
				return false;
			}
			this.second = arg;

			args.delete(0, args.indexOf(")") + 1);

			return super.parseArgs(args);
		}
	}

	/**
	 * Shape NAME(string,long) for an action, used by SETLVAR.
	 */
	private static abstract class BinaryLongFirstOperation extends
			ChainedOperation {
		protected Expression first;
		protected Expression second;

		@Override
		protected boolean parseArgs(StringBuffer args) {
			Expression arg = Expression.parse(args);
			if (!isStringOperand(arg)) {
				return false;
			}
			this.first = arg;

			int pos = args.indexOf(",");
			if (pos < 0) {
				return false;
			}
			args.delete(0, pos + 1);
			arg = Expression.parse(args);
			if (!isLongOperand(arg)) {
				return false;
			}
			this.second = arg;

			args.delete(0, args.indexOf(")") + 1);

			return super.parseArgs(args);
		}
	}

	/**
	 * The NULL() action does nothing. It fills an action slot, such as a CONDITION branch, with no
	 * effect.
	 */
	private static class NullAction extends ChainedOperation {
		@Override
		protected void run(ActionHost target, Object source, Object param) {
		}

		@Override
		protected boolean parseArgs(StringBuffer args) {
			// Any text up to the first ')' is dropped without parsing, so NULL(x) parses like
			// NULL(). For 'NULL())' the prefix leaves '))', and this delete leaves ')' for the
			// enclosing call.
			args.delete(0, args.indexOf(")") + 1);

			return super.parseArgs(args);
		}
	}

	/**
	 * Runs its own action first and then yields the value of the chained
	 * expression that follows it.
	 */
	public static abstract class ChainedOperation extends
			Expression {
		/**
		 * Without a continuation this node has no value, so the eval wrappers report the default
		 * (0 for evalLong).
		 */
		@Override
		protected final long computeLong(ActionHost target, Object source,
				Object param) throws IllegalAccessException {
			if (next == null) {
				throw new IllegalAccessException();
			}
			// The action runs before the continuation is evaluated, so SETLVAR(n,5);GETLVAR(n)
			// stores first and then reads.
			run(target, source, param);
			return next.evalLong(target, source, param);
		}

		@Override
		protected final String computeString(ActionHost target,
				Object source, Object param) throws IllegalAccessException {
			if (next == null) {
				throw new IllegalAccessException();
			}
			run(target, source, param);
			return next.evalString(target, source, param);
		}

		@Override
		protected final boolean computeBoolean(ActionHost target, Object source,
				Object param) throws IllegalAccessException {
			if (next == null) {
				throw new IllegalAccessException();
			}
			run(target, source, param);
			return next.evalBoolean(target, source, param);
		}
		
		@Override
		protected final float computeFloat(ActionHost target, Object source, Object param)
				throws IllegalAccessException {
			if (next == null) {
				throw new IllegalAccessException();
			}
			run(target, source, param);
			return next.evalFloat(target, source, param);
		}

	}

	/**
	 * Makes computeLong, computeBoolean, computeString and run final and throwing, leaving only
	 * computeFloat open. Subclasses are therefore float-valued, which is what isFloatOperand and
	 * evalFloatOf test for.
	 */
	public static abstract class NoLongOperation extends
			Expression {
		@Override
		protected final long computeLong(ActionHost target, Object source,
				Object param) throws IllegalAccessException {
			throw new IllegalAccessException();
		}

		@Override
		protected final boolean computeBoolean(ActionHost target, Object source,
				Object param) throws IllegalAccessException {
			throw new IllegalAccessException();
		}

		@Override
		protected final void run(ActionHost target, Object source, Object param)
				throws IllegalAccessException {
			throw new IllegalAccessException();
		}

		@Override
		protected final String computeString(ActionHost target,
				Object source, Object param) throws IllegalAccessException {
			throw new IllegalAccessException();
		}
	}

	/**
	 * Leaves only computeString open, so subclasses are string-valued; isStringOperand and
	 * evalStringOf test for this class.
	 */
	public static abstract class NoStringOperation extends
			Expression {
		@Override
		protected final long computeLong(ActionHost target, Object source,
				Object param) throws IllegalAccessException {
			throw new IllegalAccessException();
		}

		@Override
		protected final boolean computeBoolean(ActionHost target, Object source,
				Object param) throws IllegalAccessException {
			throw new IllegalAccessException();
		}

		@Override
		protected final void run(ActionHost target, Object source, Object param)
				throws IllegalAccessException {
			throw new IllegalAccessException();
		}

		@Override
		protected final float computeFloat(ActionHost target, Object source, Object param)
				throws IllegalAccessException {
			throw new IllegalAccessException();
		}
	}

	/**
	 * Leaves only computeBoolean open, so subclasses are boolean-valued; isBooleanOperand and
	 * evalBooleanOf test for this class.
	 */
	public static abstract class NoBooleanOperation extends
			Expression {
		@Override
		protected final long computeLong(ActionHost target, Object source,
				Object param) throws IllegalAccessException {
			throw new IllegalAccessException();
		}

		@Override
		protected final String computeString(ActionHost target,
				Object source, Object param) throws IllegalAccessException {
			throw new IllegalAccessException();
		}

		@Override
		protected final void run(ActionHost target, Object source, Object param)
				throws IllegalAccessException {
			throw new IllegalAccessException();
		}
		
		@Override
		protected final float computeFloat(ActionHost target, Object source, Object param)
				throws IllegalAccessException {
			throw new IllegalAccessException();
		}
	}

	/**
	 * Leaves only computeLong open, so subclasses are long-valued; isLongOperand and evalLongOf
	 * test for this class.
	 */
	public static abstract class NoFloatOperation extends
			Expression {
		@Override
		protected final boolean computeBoolean(ActionHost target, Object source,
				Object param) throws IllegalAccessException {
			throw new IllegalAccessException();
		}

		@Override
		protected final String computeString(ActionHost target,
				Object source, Object param) throws IllegalAccessException {
			throw new IllegalAccessException();
		}

		@Override
		protected final void run(ActionHost target, Object source, Object param)
				throws IllegalAccessException {
			throw new IllegalAccessException();
		}

		@Override
		protected final float computeFloat(ActionHost target, Object source, Object param)
				throws IllegalAccessException {
			throw new IllegalAccessException();
		}
	}

	/**
	 * Handles what follows a closing ')'. A ';' starts a continuation stored in next; anything
	 * else (',', ')' or end of text) is left for the enclosing parser and counts as success.
	 * Example: after SETLVAR(n,1), the buffer ';GETLVAR(n)' loses its ';' and GETLVAR(n) becomes
	 * next.
	 */
	protected boolean parseArgs(StringBuffer args) {
		if (args.length() > 0 && (args.charAt(0) == ';')) {
			args.delete(0, 1);
		} else {
			return true;
		}

		// A trailing ';' with nothing after it is accepted and leaves next null, so 'NULL();'
		// parses like 'NULL()'.
		if (!(args.length() > 0)) {
			return true;
		}

		// The continuation goes through the full parse, so it can carry a further ';' chain of its
		// own. A null result means the text after ';' could not be parsed, such as 'NULL();)',
		// where the empty literal before ')' fails.
		this.next = parse(args);
		if (this.next == null) {
			return false;
		}
		return true;
	}

	/**
	 * Reads a long from an operand that has passed isLongOperand. Long-valued nodes and chains go
	 * through evalLong, and literals through Long.parseLong; anything else, including null, gives
	 * -1.
	 */
	private static long evalLongOf(Expression e, ActionHost target,
			Object source, Object param) {
		if (e instanceof NoFloatOperation || e instanceof ChainedOperation)
			return e.evalLong(target, source, param);
		if (e instanceof Literal) {
			return ((Literal) e).asLong();
		}
		return -1L;
	}

	/**
	 * Boolean counterpart of evalLongOf. Literals use Boolean.parseBoolean, and any other node
	 * gives false.
	 */
	private static boolean evalBooleanOf(Expression e, ActionHost target,
			Object source, Object param) {
		if (e instanceof NoBooleanOperation
				|| e instanceof ChainedOperation)
			return e.evalBoolean(target, source, param);
		if (e instanceof Literal) {
			return ((Literal) e).asBoolean();
		}
		return false;
	}

	/**
	 * String counterpart of evalLongOf. A literal yields its raw text, and any other node gives
	 * null.
	 */
	private static String evalStringOf(Expression e, ActionHost target,
			Object source, Object param) {
		if (e instanceof NoStringOperation || e instanceof ChainedOperation)
			return e.evalString(target, source, param);
		if (e instanceof Literal) {
			return ((Literal) e).asString();
		}
		return null;
	}
	
	/**
	 * Float counterpart of evalLongOf. Literals use Float.parseFloat, and any other node gives 0.
	 */
	private static float evalFloatOf(Expression e, ActionHost target,
			Object source, Object param) {
		if (e instanceof NoLongOperation || e instanceof ChainedOperation)
			return e.evalFloat(target, source, param);
		if (e instanceof Literal) {
			return ((Literal) e).asFloat();
		}
		return 0;
	}

	// Unsupported conversions yield the type's default value.
	public final long evalLong(ActionHost target, Object source,
			Object param) {
		try {
			return computeLong(target, source, param);
		} catch (IllegalAccessException e) {
			return 0;
		}
	}

	public final String evalString(ActionHost target, Object source,
			Object param) {
		try {
			return computeString(target, source, param);
		} catch (IllegalAccessException e) {
			return null;
		}
	}

	public final boolean evalBoolean(ActionHost target, Object source,
			Object param) {
		try {
			return computeBoolean(target, source, param);
		} catch (IllegalAccessException e) {
			return false;
		}
	}

	public final float evalFloat(ActionHost target, Object source, Object param) {
		try {
			return computeFloat(target, source, param);
		} catch (IllegalAccessException e) {
			return 0;
		}
	}

	/**
	 * Runs this node's action and then the rest of its ';' chain in order, recursing once per
	 * node. The first node whose run throws IllegalAccessException, such as a value-only node or a
	 * Literal, ends the walk silently, and the nodes after it do not run.
	 */
	public final void execute(ActionHost target, Object source,
			Object param) {
		try {
			run(target, source, param);
			if (this.next != null)
				this.next.execute(target, source, param);
		} catch (IllegalAccessException e) {
		}
	}

	/**
	 * True when op, after skipping ChainedOperation nodes that have a continuation, ends in a
	 * long-valued node (a NoFloatOperation) or in a literal that Long.parseLong accepts, with
	 * nothing after it. A non-chained node followed by ';' fails, and so does null.
	 */
	static boolean isLongOperand(Expression op) {
		while (op != null) {
			if (op instanceof ChainedOperation && op.next != null) {
				op = op.next;
				continue;
			}
			if (op.next == null && op instanceof NoFloatOperation) {
				return true;
			}
			if (op.next == null && op instanceof Literal
					&& ((Literal) op).isLongLiteral()) {
				return true;
			}
			return false;
		}
		return false;
	}

	/**
	 * Same walk as isLongOperand, but for float-valued nodes (NoLongOperation). Any literal that
	 * Float.parseFloat reads qualifies, so '3' counts as both a long and a float operand.
	 */
	static boolean isFloatOperand(Expression op) {
		while (op != null) {
			if (op instanceof ChainedOperation && op.next != null) {
				op = op.next;
				continue;
			}
			if (op.next == null && op instanceof NoLongOperation) {
				return true;
			}
			if (op.next == null && op instanceof Literal
					&& ((Literal) op).isFloatLiteral()) {
				return true;
			}
			return false;
		}
		return false;
	}

	/**
	 * Same walk as isLongOperand, but for boolean-valued nodes. A literal qualifies only if it is
	 * exactly 'true' or 'false'.
	 */
	static boolean isBooleanOperand(Expression op) {
		while (op != null) {
			if (op instanceof ChainedOperation && op.next != null) {
				op = op.next;
				continue;
			}
			if (op.next == null && op instanceof NoBooleanOperation) {
				return true;
			}
			if (op.next == null && op instanceof Literal
					&& ((Literal) op).isBooleanLiteral()) {
				return true;
			}
			return false;
		}
		return false;
	}

	/**
	 * Same walk for string-valued nodes. Every Literal qualifies whatever its text, so numbers and
	 * 'true' are valid strings.
	 */
	static boolean isStringOperand(Expression op) {
		while (op != null) {
			if (op instanceof ChainedOperation && op.next != null) {
				op = op.next;
			} else {
				return (op.next == null)
						&& ((op instanceof NoStringOperation) || (op instanceof Literal));
			}
		}
		return false;
	}

	/**
	 * Chooses a node class from the buffer's prefix, strips that prefix, and lets the node consume
	 * its arguments. Each prefix ends in '(', so no name is a prefix of another (MIN( against
	 * MINF( or MINUS(, LT( against LTE(), and the branch order does not change the result. Text
	 * with no known prefix becomes a Literal. Returns null when parseArgs fails, leaving the
	 * buffer partly consumed.
	 */
	public static Expression parse(StringBuffer args) {
		Expression e = null;
		// The prefix tests run on this snapshot; the deletes below change args but not s.
		String s = args.toString();

		if (s.startsWith("RANDOM(")) {
			e = new RandomBetween();
			if (e.parseArgs(args.delete(0, "RANDOM(".length())))
				return e;
		} else if (s.startsWith("PLUS(")) {
			e = new Add();
			if (e.parseArgs(args.delete(0, "PLUS(".length())))
				return e;
		} else if (s.startsWith("MINUS(")) {
			e = new Subtract();
			if (e.parseArgs(args.delete(0, "MINUS(".length())))
				return e;
		} else if (s.startsWith("MULTI(")) {
			e = new Multiply();
			if (e.parseArgs(args.delete(0, "MULTI(".length())))
				return e;
		} else if (s.startsWith("DIV(")) {
			e = new Divide();
			if (e.parseArgs(args.delete(0, "DIV(".length())))
				return e;
		} else if (s.startsWith("MOD(")) {
			e = new Modulo();
			if (e.parseArgs(args.delete(0, "MOD(".length())))
				return e;
		} else if (s.startsWith("TOUCHX(")) {
			e = new TouchX();
			if (e.parseArgs(args.delete(0, "TOUCHX(".length())))
				return e;
		} else if (s.startsWith("TOUCHY(")) {
			e = new TouchY();
			if (e.parseArgs(args.delete(0, "TOUCHY(".length())))
				return e;
		} else if (s.startsWith("TOUCHDELTAX(")) {
			e = new TouchDeltaX();
			if (e.parseArgs(args.delete(0, "TOUCHDELTAX(".length())))
				return e;
		} else if (s.startsWith("TOUCHDELTAY(")) {
			e = new TouchDeltaY();
			if (e.parseArgs(args.delete(0, "TOUCHDELTAY(".length())))
				return e;
		} else if (s.startsWith("CURRENTX(")) {
			e = new CurrentX();
			if (e.parseArgs(args.delete(0, "CURRENTX(".length())))
				return e;
		} else if (s.startsWith("CURRENTY(")) {
			e = new CurrentY();
			if (e.parseArgs(args.delete(0, "CURRENTY(".length())))
				return e;
		} else if (s.startsWith("WIDTH(")) {
			e = new Width();
			if (e.parseArgs(args.delete(0, "WIDTH(".length())))
				return e;
		} else if (s.startsWith("HEIGHT(")) {
			e = new Height();
			if (e.parseArgs(args.delete(0, "HEIGHT(".length())))
				return e;
		} else if (s.startsWith("CURRENTALPHA(")) {
			e = new CurrentAlpha();
			if (e.parseArgs(args.delete(0, "CURRENTALPHA(".length())))
				return e;
		} else if (s.startsWith("CURRENTANGLE(")) {
			e = new CurrentAngle();
			if (e.parseArgs(args.delete(0, "CURRENTANGLE(".length())))
				return e;
		} else if (s.startsWith("CURRENTSCALE(")) {
			e = new CurrentScale();
			if (e.parseArgs(args.delete(0, "CURRENTSCALE(".length())))
				return e;
		} else if (s.startsWith("OBJECTCOUNT(")) {
			e = new ObjectCount();
			if (e.parseArgs(args.delete(0, "OBJECTCOUNT(".length())))
				return e;
		} else if (s.startsWith("MAX(")) {
			e = new Max();
			if (e.parseArgs(args.delete(0, "MAX(".length())))
				return e;
		} else if (s.startsWith("MIN(")) {
			e = new Min();
			if (e.parseArgs(args.delete(0, "MIN(".length())))
				return e;
		} else if (s.startsWith("NOT(")) {
			e = new Not();
			if (e.parseArgs(args.delete(0, "NOT(".length())))
				return e;
		} else if (s.startsWith("AND(")) {
			e = new And();
			if (e.parseArgs(args.delete(0, "AND(".length())))
				return e;
		} else if (s.startsWith("OR(")) {
			e = new Or();
			if (e.parseArgs(args.delete(0, "OR(".length())))
				return e;
		} else if (s.startsWith("EQUAL(")) {
			e = new StringEquals();
			if (e.parseArgs(args.delete(0, "EQUAL(".length())))
				return e;
		} else if (s.startsWith("LT(")) {
			e = new Less();
			if (e.parseArgs(args.delete(0, "LT(".length())))
				return e;
		} else if (s.startsWith("LTE(")) {
			e = new LessOrEqual();
			if (e.parseArgs(args.delete(0, "LTE(".length())))
				return e;
		} else if (s.startsWith("GT(")) {
			e = new Greater();
			if (e.parseArgs(args.delete(0, "GT(".length())))
				return e;
		} else if (s.startsWith("GTE(")) {
			e = new GreaterOrEqual();
			if (e.parseArgs(args.delete(0, "GTE(".length())))
				return e;
		} else if (s.startsWith("EQ(")) {
			e = new LongEquals();
			if (e.parseArgs(args.delete(0, "EQ(".length())))
				return e;
		} else if (s.startsWith("STATE(")) {
			e = new StateOf();
			if (e.parseArgs(args.delete(0, "STATE(".length())))
				return e;
		} else if (s.startsWith("BPARAM(")) {
			e = new BoolParam();
			if (e.parseArgs(args.delete(0, "BPARAM(".length())))
				return e;
		} else if (s.startsWith("LPARAM(")) {
			e = new LongParam();
			if (e.parseArgs(args.delete(0, "LPARAM(".length())))
				return e;
		} else if (s.startsWith("SPARAM(")) {
			e = new StringParam();
			if (e.parseArgs(args.delete(0, "SPARAM(".length())))
				return e;
		} else if (s.startsWith("FPARAM(")) {
			e = new FloatParam();
			if (e.parseArgs(args.delete(0, "FPARAM(".length())))
				return e;
		} else if (s.startsWith("LINPUT(")) {
			e = new LongInput();
			if (e.parseArgs(args.delete(0, "LINPUT(".length())))
				return e;
		} else if (s.startsWith("SINPUT(")) {
			e = new StringInput();
			if (e.parseArgs(args.delete(0, "SINPUT(".length())))
				return e;
		} else if (s.startsWith("TOSTRING(")) {
			e = new LongToString();
			if (e.parseArgs(args.delete(0, "TOSTRING(".length())))
				return e;
		} else if (s.startsWith("TEXT(")) {
			e = new TextOf();
			if (e.parseArgs(args.delete(0, "TEXT(".length())))
				return e;
		} else if (s.startsWith("SETLVAR(")) {
			e = new SetLongVariable();
			if (e.parseArgs(args.delete(0, "SETLVAR(".length())))
				return e;
		} else if (s.startsWith("GETLVAR(")) {
			e = new GetLongVariable();
			if (e.parseArgs(args.delete(0, "GETLVAR(".length())))
				return e;
		} else if (s.startsWith("SQRT(")) {
			e = new SquareRoot();
			if (e.parseArgs(args.delete(0, "SQRT(".length())))
				return e;
		} else if (s.startsWith("SETFVAR(")) {
			e = new SetFloatVariable();
			if (e.parseArgs(args.delete(0, "SETFVAR(".length())))
				return e;
		} else if (s.startsWith("GETFVAR(")) {
			e = new GetFloatVariable();
			if (e.parseArgs(args.delete(0, "GETFVAR(".length())))
				return e;
		} else if (s.startsWith("L2F(")) {
			e = new LongToFloat();
			if (e.parseArgs(args.delete(0, "L2F(".length())))
				return e;
		} else if (s.startsWith("F2L(")) {
			e = new FloatToLong();
			if (e.parseArgs(args.delete(0, "F2L(".length())))
				return e;
		} else if (s.startsWith("PLUSF(")) {
			e = new AddFloat();
			if (e.parseArgs(args.delete(0, "PLUSF(".length())))
				return e;
		} else if (s.startsWith("MINUSF(")) {
			e = new SubtractFloat();
			if (e.parseArgs(args.delete(0, "MINUSF(".length())))
				return e;
		} else if (s.startsWith("MULTIF(")) {
			e = new MultiplyFloat();
			if (e.parseArgs(args.delete(0, "MULTIF(".length())))
				return e;
		} else if (s.startsWith("DIVF(")) {
			e = new DivideFloat();
			if (e.parseArgs(args.delete(0, "DIVF(".length())))
				return e;
		} else if (s.startsWith("MINF(")) {
			e = new MinFloat();
			if (e.parseArgs(args.delete(0, "MINF(".length())))
				return e;
		} else if (s.startsWith("MAXF(")) {
			e = new MaxFloat();
			if (e.parseArgs(args.delete(0, "MAXF(".length())))
				return e;
		} else if (s.startsWith("CONDITION(")) {
			e = new Condition();
			if (e.parseArgs(args.delete(0, "CONDITION(".length())))
				return e;
		} else if (s.startsWith("SETSVAR(")) {
			e = new SetStringVariable();
			if (e.parseArgs(args.delete(0, "SETSVAR(".length())))
				return e;
		} else if (s.startsWith("GETSVAR(")) {
			e = new GetStringVariable();
			if (e.parseArgs(args.delete(0, "GETSVAR(".length())))
				return e;
		} else if (s.startsWith("NULL(")) {
			e = new NullAction();
			if (e.parseArgs(args.delete(0, "NULL(".length())))
				return e;
		} else if (s.startsWith("SETBVAR(")) {
			e = new SetBoolVariable();
			if (e.parseArgs(args.delete(0, "SETBVAR(".length())))
				return e;
		} else if (s.startsWith("GETBVAR(")) {
			e = new GetBoolVariable();
			if (e.parseArgs(args.delete(0, "GETBVAR(".length())))
				return e;
		} else {
			// Fallback: the literal reads its text but does not delete it, leaving the enclosing
			// parser to delete through the next ',' or ')'. At top level, 'hello' becomes a
			// Literal holding 'hello', and the buffer keeps its contents.
			e = new Literal();
			if (e.parseArgs(args))
				return e;
		}
		return null;
	}

	/**
	 * BPARAM(id): the id comes from the long operand, and the value from the Layer that
	 * target.getCurrentTarget() returns, with param cast to DoItem. A null target or layer gives
	 * false. param must be a DoItem or null for the cast to succeed.
	 */
	private static class BoolParam extends UnaryBooleanLongOperation {
		@Override
		public boolean computeBoolean(ActionHost target, Object source,
				Object param) {
			// The id is evaluated even when target is null, so actions chained inside the operand
			// still run.
			long id = evalLongOf(operand, target, source, param);
			if (target != null) {
				Layer layer = target.getCurrentTarget();
				if (layer != null)
					return layer.getActionBoolean((DoItem) param, id);
			}
			return false;
		}
	}

	/**
	 * LPARAM(id): same lookup as BPARAM, but for a long; a null target or layer gives -1.
	 */
	private static class LongParam extends UnaryLongValueOperation {
		@Override
		public long computeLong(ActionHost target, Object source,
				Object param) {
			long id = evalLongOf(this.operand, target, source, param);
			if (target != null) {
				Layer layer = target.getCurrentTarget();
				if (layer != null)
					return layer.getActionLong((DoItem) param, id);
			}
			return -1;
		}
	}

	/**
	 * SPARAM(id): same lookup, but for a string; a null target or layer gives null.
	 */
	private static class StringParam extends UnaryStringValueOperation {
		@Override
		public String computeString(ActionHost target, Object source,
				Object param) {
			long id = evalLongOf(this.operand, target, source, param);
			if (target != null) {
				Layer layer = target.getCurrentTarget();
				if (layer != null)
					return layer.getActionString((DoItem) param, id);
			}
			return null;
		}
	}

	/**
	 * FPARAM(id): same lookup, but for a float; a null target or layer gives 0.
	 */
	private static class FloatParam extends UnaryLongOperation {
		@Override
		public float computeFloat(ActionHost target, Object source, Object param) {
			long id = evalLongOf(this.operand, target, source, param);
			if (target != null) {
				Layer layer = target.getCurrentTarget();
				if (layer != null) {
					return layer.getActionFloat((DoItem) param, id);
				}
			}
			return 0;
		}
	}

	/**
	 * LINPUT(id): reads a value keyed by the Trigger passed as source rather than by param, so
	 * source must be a Trigger or null for the cast to succeed. A null target or layer gives -1.
	 */
	private static class LongInput extends UnaryLongValueOperation {
		@Override
		protected long computeLong(ActionHost target, Object source,
				Object param) {
			long id = evalLongOf(this.operand, target, source, param);
			if (target != null) {
				Layer layer = target.getCurrentTarget();
				if (layer != null)
					return layer.getTriggerInt((Trigger) source, id);
			}
			return -1L;
		}
	}

	/**
	 * SINPUT(id): the string form of LINPUT; a null target or layer gives null.
	 */
	private static class StringInput extends UnaryStringValueOperation {
		@Override
		public String computeString(ActionHost target, Object source,
				Object param) {
			long id = evalLongOf(this.operand, target, source, param);
			if (target != null) {
				Layer layer = target.getCurrentTarget();
				if (layer != null)
					return layer.getTriggerString((Trigger) source, id);
			}
			return null;
		}
	}

	/**
	 * EQUAL compares text exactly with String.equals. If either side is null the result is false,
	 * so two missing values never compare equal. EQUAL(5,05) is false because the literals are
	 * compared as text.
	 */
	private static class StringEquals extends BinaryStringBooleanOperation {
		@Override
		public final boolean computeBoolean(ActionHost target,
				Object source, Object param) {
			String lhsValue = evalStringOf(this.lhs, target, source, param);
			String rhsValue = evalStringOf(this.rhs, target, source, param);
			return lhsValue != null && rhsValue != null
					&& lhsValue.equals(rhsValue);
		}
	}

	/**
	 * TOSTRING writes the long in decimal: TOSTRING(MINUS(2,5)) gives '-3'.
	 */
	private static class LongToString extends UnaryStringValueOperation {
		@Override
		public String computeString(ActionHost target, Object source,
				Object param) {
			return Long.toString(evalLongOf(this.operand, target, source,
					param));
		}
	}

	/**
	 * TEXT(label): finds the layer for the label through target.findTarget and returns the text of
	 * that layer's screen. A null target, label, layer or screen gives null.
	 */
	private static class TextOf extends UnaryStringResultOperation {
		@Override
		protected String computeString(ActionHost target,
				Object source, Object param) {
			if (target == null) {
				return null;
			}
			String label = evalStringOf(this.operand, target, source,
					param);
			if (label == null) {
				return null;
			}
			Layer layer = target.findTarget(label);
			if (layer == null) {
				return null;
			}
			ActionHost screen = layer.getScreen();
			return screen == null ? null : screen.getText();
		}
	}

	/**
	 * STATE(label): returns the label field of the layer that findTarget returns, or null when the
	 * target, label or layer is missing.
	 */
	private static class StateOf extends UnaryStringResultOperation {
		@Override
		protected String computeString(ActionHost target,
				Object source, Object param) {
			if (target == null) {
				return null;
			}
			String label = evalStringOf(this.operand, target, source,
					param);
			if (label == null) {
				return null;
			}
			Layer svc = target.findTarget(label);
			return svc == null ? null : svc.label;
		}
	}

	/**
	 * MIN(a,b) of two longs. Both operands are always evaluated, left first.
	 */
	private static class Min extends BinaryLongOperation {
		@Override
		protected final long computeLong(ActionHost target, Object source,
				Object param) {
			return Math.min(evalLongOf(this.lhs, target, source, param),
					evalLongOf(this.rhs, target, source, param));
		}
	}

	/**
	 * MAXF returns 0 without evaluating its operands when target is null, unlike the long MAX; the
	 * other float arithmetic nodes here make the same check. Math.max returns NaN if either side
	 * is NaN.
	 */
	private static class MaxFloat extends BinaryFloatOperation {
		@Override
		protected final float computeFloat(ActionHost target, Object source,
				Object param) {
			if (target == null) {
				return 0;
			}
			return Math.max(evalFloatOf(this.lhs, target, source, param),
					evalFloatOf(this.rhs, target, source, param));
		}
	}

	private static class MinFloat extends BinaryFloatOperation {
		@Override
		protected final float computeFloat(ActionHost target, Object source,
				Object param) {
			if (target == null) {
				return 0;
			}
			return Math.min(evalFloatOf(this.lhs, target, source, param),
					evalFloatOf(this.rhs, target, source, param));
		}
	}

	/**
	 * MAX(a,b) of two longs, evaluating both operands, left first.
	 */
	private static class Max extends BinaryLongOperation {
		@Override
		protected final long computeLong(ActionHost target, Object source,
				Object param) {
			return Math.max(evalLongOf(this.lhs, target, source, param),
					evalLongOf(this.rhs, target, source, param));
		}
	}

	/**
	 * PLUS(a,b). Long addition wraps on overflow, so PLUS(9223372036854775807,1) gives
	 * -9223372036854775808.
	 */
	private static class Add extends BinaryLongOperation {
		@Override
		protected final long computeLong(ActionHost target, Object source,
				Object param) {
			return evalLongOf(this.lhs, target, source, param)
					+ evalLongOf(this.rhs, target, source, param);
		}
	}

	private static class AddFloat extends BinaryFloatOperation {
		@Override
		protected final float computeFloat(ActionHost target, Object source, Object param) {
			if (target == null) {
				return 0;
			}
			return evalFloatOf(this.lhs, target, source, param)
					+ evalFloatOf(this.rhs, target, source, param);
		}
	}

	/**
	 * MINUS(a,b) subtracts the right operand from the left: MINUS(2,5) gives -3.
	 */
	private static class Subtract extends BinaryLongOperation {
		@Override
		protected final long computeLong(ActionHost target, Object source,
				Object param) {
			return evalLongOf(this.lhs, target, source, param)
					- evalLongOf(this.rhs, target, source, param);
		}
	}

	private static class SubtractFloat extends BinaryFloatOperation {

		@Override
		protected final float computeFloat(ActionHost target, Object source, Object param) {
			if (target == null) {
				return 0;
			}
			return evalFloatOf(this.lhs, target, source, param)
					- evalFloatOf(this.rhs, target, source, param);
		}
		
	}

	/**
	 * The leaf node: raw text taken up to the next ',' or ')'. It can be read as any of the four
	 * kinds, and the is*Literal checks decide at parse time which kinds it may stand for.
	 */
	private static final class Literal extends Expression {
		/**
		 * Holds the text exactly as written, spaces included; it is not trimmed.
		 */
		protected String literalValue;

		public final long asLong() {
			return Long.parseLong(this.literalValue);
		}

		public final String asString() {
			return this.literalValue;
		}

		public final boolean asBoolean() {
			return Boolean.parseBoolean(this.literalValue);
		}
		
		public final float asFloat() {
			return Float.parseFloat(this.literalValue);
		}

		/**
		 * Used by isLongOperand, so that a literal accepted as a long also parses when asLong is
		 * called on it later.
		 */
		public final boolean isLongLiteral() {
			try {
				Long.parseLong(this.literalValue);
			} catch (NumberFormatException ex) {
				return false;
			}
			return true;
		}
		
		public final boolean isFloatLiteral() {
			try {
				Float.parseFloat(this.literalValue);
			} catch (NumberFormatException ex) {
				return false;
			}
			return true;
		}

		/**
		 * An exact, case-sensitive match, although asBoolean would also accept 'TRUE'.
		 */
		public final boolean isBooleanLiteral() {
			return (this.literalValue.equals("true"))
					|| (this.literalValue.equals("false"));
		}

		/**
		 * Reads the literal without consuming it. The text ends at whichever of ',' and ')' comes
		 * first, or runs to the end when neither is present. An empty literal, whose first
		 * delimiter is at index 0, fails, and so does text that has a ',' but no ')' in the
		 * buffer.
		 */
		@Override
		protected final boolean parseArgs(StringBuffer v) {
			int pos0 = v.indexOf(",");
			int pos1 = v.indexOf(")");

			if (pos0 < 0 && pos1 < 0) {
				this.literalValue = v.substring(0);
				return true;
			}
			// Examples: 'abc,5)' gives 'abc' (comma at 3, before the ')' at 5), and 'n),3)' gives
			// 'n' (')' at 1, before the ',' at 2).
			if (pos0 > 0 && pos1 > 0) {
				if (pos1 < pos0) {
					this.literalValue = v.substring(0, pos1);
					return true;
				}
				if (pos0 < pos1) {
					this.literalValue = v.substring(0, pos0);
					return true;
				}
			} else if (pos0 < 0 && pos1 > 0) {
				this.literalValue = v.substring(0, pos1);
				return true;
			}

			return false;
		}

		/**
		 * Direct evaluation of a literal, as for a top-level expression. Long.parseLong and
		 * Float.parseFloat throw NumberFormatException on non-numeric text, and the eval wrappers
		 * catch only IllegalAccessException.
		 */
		@Override
		protected final boolean computeBoolean(ActionHost target, Object source, Object param) {
			return Boolean.parseBoolean(literalValue);
		}

		@Override
		protected final long computeLong(ActionHost target, Object source,Object param) {
			return Long.parseLong(literalValue);
		}

		@Override
		protected final String computeString(ActionHost target, Object source, Object param) {
			return literalValue;
		}

		@Override
		protected final float computeFloat(ActionHost target, Object source,Object param) {
			return Float.parseFloat(literalValue);
		}

		/**
		 * A literal has no action, so execute on a literal does nothing.
		 */
		@Override
		protected final void run(ActionHost target, Object source,Object param)
				throws IllegalAccessException {
			throw new IllegalAccessException();
		}
	}

	/**
	 * MULTI(a,b). Long multiplication wraps on overflow, as addition does.
	 */
	private static class Multiply extends BinaryLongOperation {
		@Override
		protected final long computeLong(ActionHost target, Object source,
				Object param) {
			return evalLongOf(this.lhs, target, source, param)
					* evalLongOf(this.rhs, target, source, param);
		}
	}

	private static class MultiplyFloat extends BinaryFloatOperation {
		@Override
		protected final float computeFloat(ActionHost target, Object source, Object param) {
			if (target == null) {
				return 0;
			}
			return evalFloatOf(this.lhs, target, source, param)
					* evalFloatOf(this.rhs, target, source, param);
		}
	}

	/**
	 * DIV(a,b) divides in float and truncates toward zero: DIV(7,2) gives 3 and DIV(-7,2) gives
	 * -3. Float keeps 24 bits of mantissa, so DIV(16777217,1) gives 16777216. A zero divisor gives
	 * Infinity or NaN in float, which the cast turns into Long.MAX_VALUE, Long.MIN_VALUE or 0.
	 */
	private static class Divide extends BinaryLongOperation {
		@Override
		protected final long computeLong(ActionHost target, Object source,
				Object param) {
			return (long) ((float) evalLongOf(this.lhs, target, source, param) / evalLongOf(
					this.rhs, target, source, param));
		}
	}

	/**
	 * DIVF uses float division, so DIVF(1,0) gives Infinity and DIVF(0,0) gives NaN.
	 */
	private static class DivideFloat extends BinaryFloatOperation {
		@Override
		protected final float computeFloat(ActionHost target, Object source,
				Object param) {
			if (target == null) {
				return 0;
			}
			return evalFloatOf(this.lhs, target, source, param)
					/ evalFloatOf(this.rhs, target, source, param);
		}
	}

	/**
	 * A divisor of 0 gives 0. The result takes the sign of lhs, so -7 % 3 = -1.
	 */
	private static class Modulo extends BinaryLongOperation {
		@Override
		protected final long computeLong(ActionHost target, Object source,
				Object param) {
			// The divisor is evaluated first, and lhs is not evaluated at all when the divisor is
			// 0, so actions chained inside lhs are skipped in that case.
			long divisor = evalLongOf(this.rhs, target, source, param);
			return divisor == 0 ? 0 : evalLongOf(this.lhs, target, source, param)
					% divisor;
		}
	}

	/**
	 * TOUCHX(label): asks target.findChild for the named child and returns its touch x, or -1 when
	 * the label is null or no child matches. target is dereferenced whenever the label is
	 * non-null, so it must not be null then.
	 */
	private static class TouchX extends UnaryLongResultOperation {
		@Override
		protected final long computeLong(ActionHost target, Object source,
				Object param) {
			ActionHost svc = null;
			String label = evalStringOf(this.operand, target, source,
					param);
			if (label != null) {
				svc = target.findChild(label);
			}
			return svc != null
					? svc.getTouchX()
					: -1L;
		}
	}

	/**
	 * TOUCHY(label): same lookup as TOUCHX, returning the child's touch y, or -1.
	 */
	private static class TouchY extends UnaryLongResultOperation {
		@Override
		protected final long computeLong(ActionHost target, Object source,
				Object param) {
			ActionHost svc = null;
			String label = evalStringOf(this.operand, target, source,
					param);
			if (label != null) {
				svc = target.findChild(label);
			}
			return svc != null
					? svc.getTouchY()
					: -1L;
		}
	}

	/**
	 * TOUCHDELTAX(label): same lookup, returning the child's touch delta x, or -1.
	 */
	private static class TouchDeltaX extends UnaryLongResultOperation {
		@Override
		protected final long computeLong(ActionHost target, Object source,
				Object param) {
			ActionHost svc = null;
			String label = evalStringOf(this.operand, target, source,
					param);
			if (label != null) {
				svc = target.findChild(label);
			}
			return (svc != null)
					? svc.getTouchDeltaX()
					: -1L;
		}
	}

	/**
	 * TOUCHDELTAY(label): same lookup, returning the child's touch delta y, or -1.
	 */
	private static class TouchDeltaY extends UnaryLongResultOperation {
		@Override
		protected final long computeLong(ActionHost target, Object source,
				Object param) {
			ActionHost svc = null;
			String label = evalStringOf(this.operand, target, source,
					param);
			if (label != null) {
				svc = target.findChild(label);
			}
			return (svc != null)
					? svc.getTouchDeltaY()
					: -1L;
		}
	}

	/**
	 * CURRENTX(label): same lookup, returning the child's left edge, or -1.
	 */
	private static class CurrentX extends UnaryLongResultOperation {
		@Override
		protected final long computeLong(ActionHost target, Object source,
				Object param) {
			ActionHost svc = null;
			String label = evalStringOf(this.operand, target, source,
					param);
			if (label != null) {
				svc = target.findChild(label);
			}
			return (svc != null)
					? svc.getLeft()
					: -1L;
		}
	}

	/**
	 * CURRENTY(label): same lookup, returning the child's top edge, or -1.
	 */
	private static class CurrentY extends UnaryLongResultOperation {
		@Override
		protected final long computeLong(ActionHost target, Object source,
				Object param) {
			ActionHost svc = null;
			String label = evalStringOf(this.operand, target, source,
					param);
			if (label != null) {
				svc = target.findChild(label);
			}
			return (svc != null)
					? svc.getTop()
					: -1L;
		}
	}

	/**
	 * WIDTH(label): same lookup, returning the child's width, or -1.
	 */
	private static class Width extends UnaryLongResultOperation {
		@Override
		protected final long computeLong(ActionHost target, Object source,
				Object param) {
			ActionHost svc = null;
			String label = evalStringOf(this.operand, target, source,
					param);
			if (label != null) {
				svc = target.findChild(label);
			}
			return (svc != null)
					? svc.getWidth()
					: -1L;
		}
	}

	/**
	 * HEIGHT(label): same lookup, returning the child's height, or -1.
	 */
	private static class Height extends UnaryLongResultOperation {
		@Override
		protected final long computeLong(ActionHost target, Object source,
				Object param) {
			ActionHost svc = null;
			String label = evalStringOf(this.operand, target, source,
					param);
			if (label != null) {
				svc = target.findChild(label);
			}
			return (svc != null)
					? svc.getHeight()
					: -1L;
		}
	}

	/**
	 * CURRENTALPHA returns -1 both when no child matches and when the child is not a
	 * LivebackSurface.
	 */
	private static class CurrentAlpha extends UnaryLongResultOperation {
		@Override
		protected final long computeLong(ActionHost target, Object source,
				Object param) {
			ActionHost object = null;
			String label = evalStringOf(this.operand, target, source,
					param);
			if (label != null) {
				object = target.findChild(label);
			}
			return (object != null) && (object instanceof LivebackSurface)
					? ((LivebackSurface) object).getAlpha()
					: -1L;
		}
	}

	/**
	 * CURRENTANGLE reads getAngle only from a LivebackRenderer child; any other child, or none,
	 * gives -1.
	 */
	private static class CurrentAngle extends UnaryLongResultOperation {
		@Override
		protected final long computeLong(ActionHost target, Object source,
				Object param) {
			ActionHost object = null;
			String label = evalStringOf(this.operand, target, source,
					param);
			if (label != null) {
				object = target.findChild(label);
			}
			return (object != null) && (object instanceof LivebackRenderer)
					? ((LivebackRenderer) object).getAngle()
					: -1L;
		}
	}

	/**
	 * CURRENTSCALE reads getScale only from a LivebackRenderer child; any other child, or none,
	 * gives -1.
	 */
	private static class CurrentScale extends UnaryLongResultOperation {
		@Override
		protected final long computeLong(ActionHost target, Object source,
				Object param) {
			ActionHost svc = null;
			String label = evalStringOf(this.operand, target, source,
					param);
			if (label != null) {
				svc = target.findChild(label);
			}
			return (svc != null) && (svc instanceof LivebackRenderer)
					? ((LivebackRenderer) svc).getScale()
					: -1L;
		}
	}

	/**
	 * OBJECTCOUNT(child,group): finds the child by the first name and, when it is a SchemeHost,
	 * returns its count for the group name. Missing names or a child of another type give 0, not
	 * the -1 that the other lookups use. target is dereferenced once both names are non-null.
	 */
	private static class ObjectCount extends BinaryLongValueOperation {
		@Override
		protected final long computeLong(ActionHost target, Object source,
				Object param) {
			ActionHost svc = null;
			String type = evalStringOf(this.lhs, target, source, param);
			String group = evalStringOf(this.rhs, target, source, param);

			if ((type == null) || (group == null)) {
				return 0L;
			}
			svc = target.findChild(type);
			return (svc != null) && (svc instanceof SchemeHost)
					? ((SchemeHost) svc).countObjects(group)
					: 0L;
		}
	}

	/**
	 * SETLVAR(name,value) stores through the static Layer.putLong, so target is only checked for
	 * null and not otherwise used. A null target or name skips the store, and the value is then
	 * never evaluated.
	 */
	private static class SetLongVariable extends BinaryLongFirstOperation {
		@Override
		protected final void run(ActionHost target, Object source,
				Object param) {
			if (target == null) {
				return;
			}
			String name = evalStringOf(this.first, target, source, param);
			if (name == null) {
				return;
			}
			Layer.putLong(name, evalLongOf(this.second, target, source, param));
		}
	}

	/**
	 * SETBVAR(name,value): the boolean form of SETLVAR, storing through Layer.putBoolean with the
	 * same null rules.
	 */
	private static class SetBoolVariable extends BinaryActionWithFirst {
		@Override
		protected final void run(ActionHost target, Object source,
				Object param) {
			if (target == null) {
				return;
			}
			String var = evalStringOf(this.first, target, source, param);
			if (var == null) {
				return;
			}
			Layer.putBoolean(var, evalBooleanOf(this.second, target,
					source, param));
		}
	}

	/**
	 * SETSVAR(name,value): the string form of SETLVAR. A value that evaluates to null is passed on
	 * to putString.
	 */
	private static class SetStringVariable extends BinaryStringOperation {
		@Override
		protected final void run(ActionHost target, Object source,
				Object param) {
			if (target == null) {
				return;
			}
			String var = evalStringOf(this.first, target, source, param);
			if (var == null) {
				return;
			}
			Layer.putString(var, evalStringOf(this.second, target,
					source, param));
		}
	}

	/**
	 * SETFVAR(name,value): the float form of SETLVAR, storing through Layer.putFloat.
	 */
	private static class SetFloatVariable extends BinaryActionOperation {
		@Override
		protected final void run(ActionHost target, Object source,
				Object param) {
			if (target == null) {
				return;
			}
			String var = evalStringOf(this.first, target, source, param);
			if (var == null) {
				return;
			}
			Layer.putFloat(var, evalFloatOf(this.second, target,
					source, param));
		}
	}

	/**
	 * GETLVAR(name) reads through the static Layer.getLong; a null target or name gives 0.
	 */
	private static class GetLongVariable extends UnaryLongResultOperation {
		@Override
		protected final long computeLong(ActionHost target, Object source,
				Object param) {
			if (target == null) {
				return 0;
			}
			String var = evalStringOf(this.operand, target, source, param);
			if (var == null) {
				return 0;
			}
			return Layer.getLong(var);
		}
	}

	/**
	 * GETBVAR(name) reads through Layer.getBoolean; a null target or name gives false.
	 */
	private static class GetBoolVariable extends UnaryBooleanStringOperation {
		@Override
		protected final boolean computeBoolean(ActionHost target, Object source, Object param) {
			if (target == null) {
				return false;
			}
			String var = evalStringOf(this.operand, target, source, param);
			if (var == null) {
				return false;
			}
			return Layer.getBoolean(var);
		}
	}

	/**
	 * GETSVAR(name) reads through Layer.getString; a null target or name gives null.
	 */
	private static class GetStringVariable extends UnaryStringResultOperation {
		@Override
		protected final String computeString(ActionHost target,
				Object source, Object param) {
			if (target == null) {
				return null;
			}
			String var = evalStringOf(this.operand, target, source, param);
			if (var == null) {
				return null;
			}
			return Layer.getString(var);
		}
	}
	
	/**
	 * GETFVAR(name) reads through Layer.getFloat; a null target or name gives 0.
	 */
	private static class GetFloatVariable extends UnaryFloatOperation {
		@Override
		protected final float computeFloat(ActionHost target, Object source, Object param) {
			if (target == null) {
				return 0;
			}
			String var = evalStringOf(this.operand, target, source, param);
			if (var == null) {
				return 0;
			}
			return Layer.getFloat(var);
		}
	}

	/**
	 * EQ compares two longs numerically, so EQ(5,05) is true, whereas EQUAL(5,05) compares text
	 * and is false.
	 */
	private static class LongEquals extends BinaryBooleanLongOperation {
		@Override
		public boolean computeBoolean(ActionHost target, Object source,
				Object param) {
			return evalLongOf(this.lhs, target, source, param) == evalLongOf(
					this.rhs, target, source, param);
		}
	}

	/**
	 * Lookups that return -1 for a missing child take part in the comparison as -1, so
	 * GT(TOUCHX(x),0) is false when no child named x exists.
	 */
	private static class Greater extends BinaryBooleanLongOperation {
		@Override
		public boolean computeBoolean(ActionHost target, Object source,
				Object param) {
			return evalLongOf(this.lhs, target, source, param) > evalLongOf(
					this.rhs, target, source, param);
		}
	}

	private static class GreaterOrEqual extends BinaryBooleanLongOperation {
		@Override
		public boolean computeBoolean(ActionHost target, Object source,
				Object param) {
			return evalLongOf(this.lhs, target, source, param) >= evalLongOf(
					this.rhs, target, source, param);
		}
	}
	
	private static class Less extends BinaryBooleanLongOperation {
		@Override
		public boolean computeBoolean(ActionHost target, Object source,
				Object param) {
			return evalLongOf(this.lhs, target, source, param) < evalLongOf(
					this.rhs, target, source, param);
		}
	}

	private static class LessOrEqual extends BinaryBooleanLongOperation {
		@Override
		public boolean computeBoolean(ActionHost target, Object source,
				Object param) {
			return evalLongOf(this.lhs, target, source, param) <= evalLongOf(
					this.rhs, target, source, param);
		}
	}

	/**
	 * L2F widens the long to float. A null target gives 0 without evaluating the operand.
	 */
	private static class LongToFloat extends UnaryLongOperation {
		@Override
		protected final float computeFloat(ActionHost target, Object source, Object param) {
			if (target == null) {
				return 0;
			}
			return evalLongOf(operand, target, source, param);
		}
	}
	
	/**
	 * F2L truncates toward zero: F2L(2.9) gives 2, F2L(-2.9) gives -2, and NaN gives 0.
	 */
	private static class FloatToLong extends UnaryLongFloatOperation {
		@Override
		protected final long computeLong(ActionHost target, Object source, Object param) {
			if (target == null) {
				return 0;
			}
			return (long)evalFloatOf(operand, target, source, param);
		}
	}
	
	/**
	 * SQRT(x); all of its behavior comes from UnaryNumericOperation.
	 */
	private static class SquareRoot extends UnaryNumericOperation {
		
	}
	
	/**
	 * AND(a,b) of two booleans; literal operands must be exactly true or false to parse.
	 */
	private static class And extends BinaryBooleanOperation {
		@Override
		public boolean computeBoolean(ActionHost target, Object source,
				Object param) {
			// Both operands are always evaluated, since they may run actions.
			boolean left = evalBooleanOf(this.lhs, target, source, param);
			boolean right = evalBooleanOf(this.rhs, target, source, param);
			return left && right;
		}
	}

	/**
	 * OR short-circuits, unlike AND: when lhs is true, rhs is not evaluated, and any actions
	 * chained inside it do not run.
	 */
	private static class Or extends BinaryBooleanOperation {
		@Override
		public boolean computeBoolean(ActionHost target, Object source,
				Object param) {
			return evalBooleanOf(this.lhs, target, source, param)
					|| evalBooleanOf(this.rhs, target, source, param);
		}
	}

	/**
	 * NOT(x) inverts a boolean; a literal operand must be exactly true or false to parse.
	 */
	private static class Not extends UnaryBooleanOperation {
		@Override
		public boolean computeBoolean(ActionHost target, Object source,
				Object param) {
			return !evalBooleanOf(this.operand, target, source, param);
		}

	}

	/**
	 * CONDITION(test,then,else) as an action: the test is evaluated, then exactly one branch runs
	 * through execute, which runs each action in that branch's chain in order. With a null target,
	 * neither the test nor any branch is evaluated.
	 */
	private static class Condition extends TernaryAction {
		@Override
		protected final void run(final ActionHost target,
				final Object source, final Object param) {
			if (target == null) {
				return;
			}
			if (evalBooleanOf(this.first, target, source, param)) {
				this.second.execute(target, source, param);
			} else {
				this.third.execute(target, source, param);
			}
		}
	}

	/**
	 * RANDOM(a,b) accepts its bounds in either order. RANDOM(3,7) and RANDOM(7,3) both give 3 +
	 * (long)(4 * r), with r from Math.random in [0,1), so 3 to 6. Equal bounds give that bound.
	 */
	private static class RandomBetween extends BinaryLongOperation {
		@Override
		protected final long computeLong(ActionHost target, Object source,
				Object param) {
			final long lhs = evalLongOf(this.lhs, target, source, param);
			final long rhs = evalLongOf(this.rhs, target, source, param);

			return lhs < rhs
					? lhs + (long) ((double) (rhs - lhs) * Math.random())
					: ((long) ((double) (lhs - rhs) * Math.random()) + rhs);
		}
	}
}
