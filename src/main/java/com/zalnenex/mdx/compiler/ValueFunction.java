/*
 * Wraps a single argument expression as the VALUE function node in the compiled expression tree.
 * Verify narrows the context's valid ident types to 16 while the argument is checked and then puts
 * back the previous mask. ResolveNames only passes through to the argument. clone deep-copies the
 * argument, and getArguments with setArgument expose it as position 0 for tree rewriting.
 */
package com.zalnenex.mdx.compiler;

import com.zalnenex.mdx.CubeException;
import com.zalnenex.mdx.datamodel.AbstractValue;

public class ValueFunction extends AbstractExpression
{
        private AbstractExpression mArgument;
        AbstractValue mResult;

        public ValueFunction(AbstractExpression argument)
        {
                mArgument = argument;
        }

        public Object clone()
        {
                // Clones the argument as well, so the copy shares no subtree with this node.
                return new ValueFunction((AbstractExpression)mArgument.clone());
        }

        public String getFunctionName()
        {
                return "VALUE";
        }

        public String toString()
        {
                StringBuffer buff = new StringBuffer();
                buff.append("<Value: ").append(mArgument).append('>');
                return buff.toString();
        }

        public int getResultType()
        {
                return 128;
        }

        public AbstractValue evaluate(EvaluationContext ec) throws CubeException
        {

                // If it gets here, it has obviously done in first pass due to special casing
                assert false;
                return mResult;
        }

        public AbstractExpression[] getArguments()
        {
                // Returns a fresh one-element array on each call, so replacing the child has to go
                // through setArgument.
                return new AbstractExpression[] {mArgument};
        }

        void setArgument(int position, AbstractExpression value) throws CubeException
        {
                switch (position)
                {
                        case 0:
                                mArgument = value;
                                break;

                        default:
                                // Only position 0 exists, and any other index is rejected.
                                throw new CubeException.ExpressionTransformationException();
                }
        }

        @Override
        public void Verify(VerificationContext vc) throws CubeException
        {
                verifyCurrent(vc);

                // Override allowed ident types
            int oldIdentTypes = vc.setValidIdentTypes(16);

            mArgument.Verify(vc);

            // restore to old ident types
            vc.setValidIdentTypes(oldIdentTypes);
        }

        public void ResolveNames(VerificationContext vc) throws CubeException
        {
            mArgument.ResolveNames(vc);

        }//ResolveNames

        @Override
        public boolean hasTupleValueExpression()
        {
                return true;
        }

}
