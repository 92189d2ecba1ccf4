/*
 * Compiles one MDX SELECT statement text into an ExecutionPlan. Compile loads configuration,
 * resets statistics when enabled, and parses the text. It then resolves names, verifies the
 * statement, builds the axes and slicer under a new EvaluationContext, and hands them to Optimize.
 * Lexer errors are converted to ParseException, so every parse failure surfaces as a SyntaxError.
 */
package com.zalnenex.mdx.compiler;

import com.zalnenex.mdx.CubeException;
import com.zalnenex.mdx.MDXConfig;
import com.zalnenex.mdx.PropertyName;
import com.zalnenex.mdx.compiler.parser.MDXParser;
import com.zalnenex.mdx.compiler.parser.ParseException;
import com.zalnenex.mdx.compiler.parser.TokenMgrError;
import com.zalnenex.mdx.executor.ExecutionContext;
import com.zalnenex.mdx.executor.ExecutionPlan;

public class MDXCompiler extends AbstractCompiler {

    /**
     * Parsed statement; null until Parse runs inside Compile.
     */
    private SelectStatement mStatement;
    private String mStmtString;

    public MDXCompiler(String expr) {
        mStmtString = expr;
        mStatement = null;
    }

    public ExecutionPlan Compile(ExecutionContext ep) throws CubeException {
        VerificationContext vc = new VerificationContext(ep);
        EvaluationContext ec;

        MDXConfig.loadConfigProperties(ep);

        //reset stats data
        if (ep.getStatsInfo().isStatsEnabled()) {
            ep.getStatsInfo().initStats();
        }
        // Parse failures are raised here, outside the block below that releases the cube.
        try {
            Parse();
        } catch (ParseException ex) {
            throw new CubeException.SyntaxError(ex.getLocalizedMessage());
        }
        // ResolveNames must run before Verify. Both share one VerificationContext, which later
        // supplies the cube instance and its cache. Any failure in this block releases the cube. A
        // CubeException is rethrown as is, and anything else is wrapped in UnexpectedException.
        try {
            mStatement.ResolveNames(vc);
            mStatement.Verify(vc);
		
            ec = new EvaluationContext(
                                       vc.getCubeInstance().getCubeCache(),
                                       mStatement.getLocalMetadata(),
                                       ep
                                       );

            // The query is logged once the statement has verified and before the axes are built.
            ep.setIdAndLogQuery(mStmtString);
            mAxes = mStatement.BuildAxes(ec);
            // The inherited mAxes and mSlicer are assigned before Optimize is called.
            mSlicer = mStatement.mSlicerTuple;
           

            ExecutionPlan plan = Optimize(ep, vc.getCubeInstance().getCubeCache());
            plan.setProperties((PropertyName[]) mStatement.mPropertyNames.toArray(new PropertyName[0]));
            return plan;
        } catch(CubeException spe) {
            // Release the cube before rethrowing
            ep.releaseCube();
            throw spe;
        }
        catch(Exception e) {
            // Release the cube before rethrowing
            ep.releaseCube();
            throw new CubeException.UnexpectedException(e);
        }

    }



    private void Parse() throws ParseException { 
        try {
            // A new MDXParser is created on each call and reads the whole string as a single
            // SELECT statement.
            mStatement = (new MDXParser(mStmtString)).SingleSelectStatement();
        } catch(TokenMgrError e) {
            throw new ParseException(e.getMessage());
        }
    }


		
}
