package com.zalnenex.mdx.compiler;

import com.zalnenex.mdx.CubeException;
import com.zalnenex.mdx.datamodel.AbstractValue;
import com.zalnenex.mdx.datamodel.AxisSet;
import com.zalnenex.mdx.datamodel.ErrorValue;
import com.zalnenex.mdx.datamodel.IAxisSet;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * This is the base class from which all expressions inherit.
 */
public abstract class AbstractExpression implements Verifiable, Cloneable {

    /**
     * Cached result. Subclasses check isEvaluated and return this value on later calls, and
     * nothing in this class clears it.
     */
    protected AbstractValue mValue = null;

    protected boolean mEvaluated = false;

    // possible values for the order parameter of composeExpr()
    public static final int INNER = 0;
    public static final int OUTER = 1;

    /**
     * Used for Dotty labels and as the function name in InvalidFunction messages, so subclasses
     * override it.
     */
    public String[] getName() {
        String[] bad = new String[1];
        bad[0] = "Undefined";
        return bad;
    }

    protected void setExprValue(AbstractValue v) {
        mValue = v;
        mEvaluated = true;
    }

    protected boolean isEvaluated() {
        return mEvaluated;
    }

    protected AbstractValue getExprValue() {
        return mValue;
    }

    /**
     * Creates String in a "dot" (.dot) file format that
     * can be processed by graphviz
     * into a "png" (.png), "SVG" (.svg),
     * or "postscript" (.ps) image file.<P>
     * @param fileName Name for the file, including the
     * ".dot" extension.  If fileName is "null" and the system property "dottyfile"
     * has been set (at the command-line -Ddottyfile) to "<name>", then the
     * name of the file is "<name>".
     * If not, the name of the .dot file is "expression.dot".
     */
    public void toDotty(String fileName) {

        // A null fileName falls back to the "dottyfile" system property, then to "expression.dot".
        String name = fileName;
        if (name == null) {
            String dottyFile = System.getProperty("dottyfile");
            if (dottyFile == null) {
                name = "expression.dot";
            } else {
                name = dottyFile;
            }
        }

        File file = new File(name);
        FileWriter rfw = null;
        try {
            // When the file cannot be created, a message is printed and nothing is written; no
            // exception reaches the caller.
            rfw = new FileWriter(file);
        } catch (IOException ex) {
            System.out.println("Dotty file could not be created");
        }
        if (rfw != null) {
            try {
                rfw.write("digraph ");
                rfw.write("AbstractExpression");
                rfw.write("_x");
                rfw.write(Math.abs(this.hashCode()) + " {\n");
                rfw.write("edge [dir = back, fontsize = 10];\n");
                rfw.write("node [shape = box, height = .33, ");
                rfw.write("style = filled, color = grey, ");
                rfw.write("fontsize = 10];\n");
                rfw.write("graph [ordering = out, ranksep = .33, ");
                rfw.write("fontsize = 10, label = \"" + "0x");
                rfw.write(Math.abs(this.hashCode()) + ": " + "AbstractExpression" + "\\l\\\n");
                rfw.write("\"];\n\n");
                this.toDotty(rfw);
                rfw.write("}\n");

                rfw.close();
            } catch (IOException ex) {
                System.out.println("Problem writing to Dotty file");
            }
        }
    }

    /**
     * Writes this node, then each child's subtree followed by the parent-to-child edge. Node ids
     * come from hashCode, so expressions with equal hash codes share one graph node.
     */
    public void toDotty(FileWriter rfw) {
        try {
            // create the label for the current node
            // Pattern is:
            //   X <hascode> [label="< name[0]{.name[i]}> (class_name)\l\", \\\
            //                label2="\\0x<hashcode>: class_name\l\"];
            //
            rfw.write("x");
            rfw.write(Math.abs(this.hashCode()) + " [");

            rfw.write("label=" + "\"");
            // Name parts are joined with '.' in the node label.
            for (int i = 0; i < this.getName().length; i++) {
                if (i == 0) {
                    rfw.write(this.getName()[i]);
                } else {
                    rfw.write("." + this.getName()[i]);
                }
            }
            rfw.write("\\l\\\n");

            rfw.write("\"," + "\\\n");

            rfw.write("label2=\"" + "\\\n");
            rfw.write("0x");
            rfw.write(Math.abs(this.hashCode()) + ": " + "AbstractExpression" + "\\l\\\n");
            rfw.write(this.toString());

            this.toDottyExpressionSpecific(rfw);
            rfw.write("\"];\n\n");
        } catch (IOException ex) {
            System.out.println("Problem writing to Dotty file");
        }
        // A null argument array marks a leaf. Every element of a non-null array must be non-null.
        AbstractExpression[] children = this.getArguments();
        if (children != null) {
            AbstractExpression curr;
            for (int i = 0; i < children.length; i++) {
                curr = children[i];
                curr.toDotty(rfw);
                try {
                    rfw.write("\nx" + Math.abs(this.hashCode()) + " -" + ">" + " x" + Math.abs(children[i].hashCode())
                            + " [weight=" + 1000 + "];\n");
                } catch (IOException ex) {
                    System.out.println("Problem writing to Dotty file");
                }
            }
        }
    }

    /**
     * This method is used to place expression-specific info into the
     * label2 parameter for a node in the .dot file.  For each class that
     * wants to construct a with a more interesting name in Dotty,
     * override this method.<br>
     * Every expression will have a method called "getName()" available.
     * This makes the label2 field somewhat redundant with the label
     * field.
     */
    public void toDottyExpressionSpecific(FileWriter rfw) {}

    public abstract int getResultType();

    public abstract AbstractValue evaluate(EvaluationContext ctx) throws CubeException;

    public abstract Object clone();

    public abstract AbstractExpression[] getArguments();

    abstract void setArgument(int index, AbstractExpression expr) throws CubeException;

    abstract String getFunctionName();

    /**
     * @param ctx The verification context
     */
    public void verifyCurrent(VerificationContext ctx) throws CubeException {
        // fails if the result type of this expression is not one of the valid types
        int v = ctx.getValidIdentTypes();
        // Result types are bit flags and the context holds a mask of accepted ones. The check
        // fails only when no bit overlaps, so mask 48 accepts result type 32.
        if ((v & this.getResultType()) == 0) {
            StringBuffer validTypes = new StringBuffer();
            AbstractValue.generateValueTypeString(v, validTypes);
            throw new CubeException.InvalidFunction(this.getName()[0], validTypes.toString());
        }

    }

    /**
     * For two expressions e1, and e2,
     * o = 0 -> e1(e2(...))
     * o = 1 -> e2(e1(...))
     */
    public AbstractExpression composeExpr(AbstractExpression e2, int o) throws CubeException {

        AbstractExpression expr = null;

        // A pair of tuple-value expressions merges into one GenerateValidTuple over their single
        // arguments, and o sets which one is inner. Here this is not modified.
        if (this instanceof TupleValueExpression) {
            if (e2 instanceof TupleValueExpression) {
                AbstractExpression[] v1expr = this.getArguments();
                AbstractExpression[] v2expr = e2.getArguments();
                // cannot be optimizing someone else's null argument.
                assert v1expr != null;
                assert v2expr != null;

                // A TupleValueExpression always has exactly one argument.
                assert v1expr.length == 1;
                assert v2expr.length == 1;

                GenerateValidTuple valid = null;
                if (o == OUTER) {
                    valid = new GenerateValidTuple(v2expr[0], v1expr[0]);
                } else {
                    valid = new GenerateValidTuple(v1expr[0], v2expr[0]);
                }
                expr = new TupleValueExpression(valid);
            } else {
                AbstractExpression nexpr = (AbstractExpression) e2.clone();
                // The receiver and argument swap roles here, so the order is flipped to keep the
                // same nesting.
                expr = nexpr.composeExpr(this, o == INNER ? OUTER : INNER);
            }
        } else {
            // Every other expression is rewritten in place: each argument is replaced by its
            // composed form, and this same object is returned.
            AbstractExpression[] ca = this.getArguments();
            if (ca != null) {
                for (int i = 0; i < ca.length; i++) {
                    AbstractExpression expr_i = ca[i].composeExpr(e2, o);
                    this.setArgument(i, expr_i);
                }
            }

            expr = this;
        }
        return expr;
    }

    public byte getCalcMemberState(byte initialState) {
        // ORs one flag per node over the whole tree: 1 tuple value, 2 aggregate, 4 name/unique
        // name/properties, 8 numeric/ordinal/value. Because of the else-if chain, a node adds at
        // most one flag.
        byte state = initialState;
        if (this instanceof TupleValueExpression) {
            state = (byte) (state | 1);
        } else if (this instanceof GenericAggrFunction) {
            state = (byte) (state | 2);
        } else if (this instanceof NameFunction || this instanceof UniqueNameFunction
                || this instanceof PropertiesFunction) {
            state = (byte) (state | 4);
        } else if (this instanceof NumericExpression || this instanceof OrdinalFunction || this instanceof ValueFunction) {
            state = (byte) (state | 8);
        }

        AbstractExpression[] ca = this.getArguments();
        if (ca != null) {
            for (int i = 0; i < ca.length; i++) {
                state = ca[i].getCalcMemberState(state);
            }
        }
        return state;
    }

    public boolean hasTupleValueExpression() {
        // True when any node in the tree is a TupleValueExpression.
        byte res = this.getCalcMemberState((byte) 0);
        boolean Vxp = false;
        if ((res & 1) != 0) {
            Vxp = true;
        }
        return Vxp;
    }

    /**
     * The first ErrorValue from any argument is returned at once. Otherwise every result must be
     * an IAxisSet, and the sets are concatenated in argument order. With no arguments the result
     * is an empty AxisSet.
     */
    public AbstractValue evaluateFirstPassForNonContributingExprs(EvaluationContext ctx) throws CubeException {
        assert ctx.isFirstPass();
        AbstractExpression[] ca = this.getArguments();
        AxisSet axisset = new AxisSet();
        if (ca != null) {
            for (int i = 0; i < ca.length; i++) {
                AbstractValue v = ca[i].evaluate(ctx);
                if (v instanceof ErrorValue) {
                    return v;
                }
				IAxisSet set = (IAxisSet) v;
                axisset.append(set);
            }
        }
        return axisset;
    }
}
