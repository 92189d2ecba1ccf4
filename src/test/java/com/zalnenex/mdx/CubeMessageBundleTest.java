/*
 * Checks the message catalogs. Every public static String id on CubeMessage must resolve to a text
 * and format with four arguments while the server locale is forced to US English, and the locale
 * is restored in finally. The metadata API bundle must contain the ids the API raises, with tokens
 * substituted into the text.
 */
package com.zalnenex.mdx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Locale;
import java.util.ResourceBundle;

import org.junit.Test;

import com.ibm.zalnenex.olap.api.OCApiException;

public class CubeMessageBundleTest {

    @Test
    public void everyMessageHasATextWithItsArguments() throws Exception {
        CubeMessage.forceServerLocale(Locale.US);
        try {
            for (Field f : CubeMessage.class.getFields()) {
                // Only static String fields are message ids; BUNDLE is skipped because it is not
                // one.
                if (f.getType() != String.class || !Modifier.isStatic(f.getModifiers()) || f.getName().equals("BUNDLE"))
                    continue;
                String id = (String) f.get(null);
                assertFalse(id, CubeMessage.getString(id).startsWith("Unknown string id"));
                assertFalse(id, CubeMessage.getFormattedString(id, new Object[] {"a", "b", "c", "d"}).startsWith("Unexpected internal error"));
            }
            assertEquals("The cube Sales does not exist.", new CubeException.NoSuchCubeException("Sales").getMessage());
            // 3723004 ms is 1 h, 2 min, 3 s and 4 ms, which is printed as 1:02:03.004.
            assertEquals("The cube Sales started in 1:02:03.004.",
                    CubeMessage.getElapsedTimeString(CubeMessage.MSG_CUBE_STARTED, 3723004L, new Object[] {"Sales"}));
        } finally {
            CubeMessage.unforceServerLocale();
        }

        ResourceBundle mdapi = ResourceBundle.getBundle("com.ibm.db2.olap.api.mdapi");
        for (String id : new String[] {"4037", "6364", "OC_ERR_API_EXCEPTION_OCCURRED", "OC_ERR_API_DB2_STORED_PROC_FAILED", "OC_ERR_API_OBJECT_NOT_DROPPABLE"})
            assertTrue(id, mdapi.containsKey(id));
        // Tokens fill the placeholders in the order they are added: 7.2 becomes the version and 5
        // the fix pack.
        OCApiException e = new OCApiException("", "4037");
        e.addAPIMessageToken("7.2");
        e.addAPIMessageToken("5");
        assertTrue(e.getMessage(), e.getMessage().contains("The database version 7.2 with fix pack 5 is not supported."));
    }
}
