/*
 * Declares the two checking passes, Verify and ResolveNames, both run against a
 * VerificationContext.
 */
package com.zalnenex.mdx.compiler;

import com.zalnenex.mdx.CubeException;

interface Verifiable
{
        public void Verify(VerificationContext vc) throws CubeException;

        public void ResolveNames(VerificationContext vc) throws CubeException;
}
