package netapp.cmds;

import java.io.PrintWriter;

import netapp.util.InodeFile;

// Node of a parsed select expression; binary nodes use left and right,
// the unary not uses left only, leaves use neither
abstract class ParseNode
{
	ParseNode left;
	ParseNode right;

	abstract Value evaluate(InodeFile inode);

	abstract String token();

	// Prints the tree fully parenthesized, e.g. "({size} > 1024)"
	void print(PrintWriter out)
	{
		// A leaf prints its token alone, without parentheses.
		if (left == null && right == null)
		{
			out.print(token());
			return;
		}
		out.print("(");
		// A node with only a left child is unary, so its token is printed directly before the
		// operand.
		if (right == null)
		{
			out.print(token());
			left.print(out);
		}
		else
		{
			left.print(out);
			out.print(" " + token() + " ");
			right.print(out);
		}
		out.print(")");
	}
}
