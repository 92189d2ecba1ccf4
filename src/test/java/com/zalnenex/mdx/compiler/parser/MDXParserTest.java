/*
 * Exercises the MDX parser directly on whole SELECT statements, WITH lists, each function form,
 * keyword flag arguments, the value and set contexts an expression is parsed in, operator
 * precedence, qualified names and syntax errors. Each case builds a new MDXParser over one string
 * and calls a single entry rule. Results are checked by node class, by the arguments each node
 * holds, by toString output, and by reading private fields through the reflective helper field.
 */
package com.zalnenex.mdx.compiler.parser;

import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import com.zalnenex.mdx.CubeException;
import com.zalnenex.mdx.compiler.*;
import com.zalnenex.mdx.executor.ExecutionContext;

public class MDXParserTest {

    /**
     * Parses in neither value nor set context, so a bare name stays an IdentifierSpecification.
     * Tests that need one of the other contexts call Expression(true, false) or Expression(false,
     * true) themselves.
     */
    private static AbstractExpression expr(String mdx) throws ParseException {
        return new MDXParser(mdx).Expression(false, false);
    }

    /**
     * Starts at the object's own class and walks up through its superclasses until one declares
     * the field, so inherited private fields can be read. NoSuchFieldException is rethrown only
     * after the class with no superclass has been tried. Field.get boxes primitives, which is why
     * callers compare against Integer or Boolean values.
     */
    private static Object field(Object o, String name) throws Exception {
        for (Class c = o.getClass(); ; c = c.getSuperclass())
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(o);
            } catch (NoSuchFieldException e) {
                if (c.getSuperclass() == null)
                    throw e;
            }
    }

    /**
     * Indexes getArguments directly, so asking for a slot the node lacks throws
     * ArrayIndexOutOfBoundsException instead of failing an assertion.
     */
    private static AbstractExpression arg(AbstractExpression e, int i) {
        return e.getArguments()[i];
    }

    @Test
    public void statementShapes() throws Exception {
        // A single statement that covers a calculated member with SOLVE_ORDER, a named set, NON
        // EMPTY, DIMENSION PROPERTIES with one bracketed and one bare name, axes given by keyword,
        // by AXIS(n) and by bare number, a slicer, and a trailing semicolon.
        SelectStatement s = new MDXParser("with member [Measures].[X] AS '[Measures].[U] * 2', SOLVE_ORDER = 3 "
                + "SET [S] AS [Time].[2003] SELECT NON EMPTY {[Measures].[X]} ON COLUMNS, "
                + "[S] DIMENSION PROPERTIES [Time].[Year].[P], Time.Year.Q ON ROWS, {} ON AXIS(2), {} ON 4 "
                + "FROM [Sales] WHERE [Store].[East];").SingleSelectStatement();
        assertEquals("Sales", s.getCubeName());
        // The WITH entries keep their source order in mWithList: the member is at index 0 and the
        // set at index 1.
        List with = (List) field(s.getLocalMetadata(), "mWithList");
        assertEquals(3, ((WithMemberSpecification) with.get(0)).getSolveOrder());
        AbstractExpression body = ((WithMemberSpecification) with.get(0)).getCalculatedMemberExpression().getExpression();
        // In the quoted body '[Measures].[U] * 2', the member operand is wrapped as a tuple value,
        // so the multiplication works on a number.
        assertTrue(arg(body, 0) instanceof TupleValueExpression);
        assertTrue(arg(((WithSetSpecification) with.get(1)).getNamedSetExpression(), 0) instanceof SetListSpecification);

        List axes = (List) field(s, "mAxes");
        AxisSpecification columns = (AxisSpecification) axes.get(0), rows = (AxisSpecification) axes.get(1);
        assertTrue(columns.isNonEmpty() && !rows.isNonEmpty());
        // Only the rows axis requests properties, and both names count even though one is
        // bracketed and one is bare.
        assertEquals(0, columns.getRequestedMemberProperties().length);
        assertEquals(2, rows.getRequestedMemberProperties().length);
        assertTrue(rows.getSetSpec() instanceof SetListSpecification);
        int[] numbers = new int[axes.size()];
        for (int i = 0; i < numbers.length; i++)
            numbers[i] = ((AxisSpecification) axes.get(i)).getAxisNumber();
        // Axis numbers are kept as written, so the gap at 3 survives: COLUMNS gives 0, ROWS 1,
        // AXIS(2) 2 and the bare 4 gives 4.
        assertArrayEquals(new int[] { 0, 1, 2, 4 }, numbers);
        assertTrue(field(s, "mSlicer") instanceof TupleSpecification);

        // PAGES, SECTIONS and CHAPTERS map to axes 2, 3 and 4, and a trailing CELL PROPERTIES
        // clause is accepted.
        s = new MDXParser("SELECT {} ON PAGES, {} ON SECTIONS, {} ON CHAPTERS FROM x CELL PROPERTIES VALUE").SelectStatement();
        assertEquals(Arrays.asList(2, 3, 4), Arrays.asList(((AxisSpecification) ((List) field(s, "mAxes")).get(0)).getAxisNumber(),
                ((AxisSpecification) ((List) field(s, "mAxes")).get(1)).getAxisNumber(),
                ((AxisSpecification) ((List) field(s, "mAxes")).get(2)).getAxisNumber()));
        // Without a WHERE clause the slicer field stays null.
        assertNull(field(new MDXParser("SELECT FROM [Sales]").SingleSelectStatement(), "mSlicer"));
    }

    @Test
    public void withListAsCubeCacheBuildsIt() throws Exception {
        // WithList parses a WITH clause on its own, without a SELECT. The body here is unquoted,
        // and dividing two measures gives a NumericExpression.
        List l = new MDXParser("WITH MEMBER [Measures].[A] AS [Measures].[Amount] / [Measures].[Units], SOLVE_ORDER = 2").WithList();
        assertEquals(1, l.size());
        WithMemberSpecification m = (WithMemberSpecification) l.get(0);
        assertEquals(2, m.getSolveOrder());
        assertArrayEquals(new String[] { "Measures", "A" }, m.getIdentifier().getName());
        assertTrue(m.getCalculatedMemberExpression().getExpression() instanceof NumericExpression);

        // Inside a quoted body, a doubled single quote stands for one quote, so the IIF branch
        // ''y'' becomes the value y. With no SOLVE_ORDER the order is 0, and FORMAT_STRING is
        // accepted.
        m = (WithMemberSpecification) new MDXParser("WITH MEMBER [M].[B] AS 'IIF(1 > 0, ''y'', ''n'')', FORMAT_STRING = '#'").WithList().get(0);
        assertEquals(0, m.getSolveOrder());
        assertEquals("<Value: y>", arg(m.getCalculatedMemberExpression().getExpression(), 1).toString());
    }

    @Test
    public void functionFamiliesBuildTheirClasses() throws Exception {
        // Source text and expected node class come in pairs. The call form and the dot form map to
        // the same class, and several names share one class: Median and .Count give
        // GenericAggrFunction, Wtd gives PeriodsToDateFunction, and .Dimension gives
        // HierarchyFunction.
        Object[] cases = {
            "[T].[a].Parent", ParentFunction.class, "FirstChild(m)", FirstChildFunction.class, "m.LastChild", LastChildFunction.class,
            "m.FirstSibling", FirstSiblingFunction.class, "m.LastSibling", LastSiblingFunction.class, "m.NextMember", NextMemberFunction.class,
            "PrevMember(m)", PrevMemberFunction.class, "m.Lead(1)", LeadFunction.class, "[T].CurrentMember", CurrentMemberFunction.class,
            "[T].DefaultMember", DefaultMemberFunction.class, "m.DataMember", DataMemberFunction.class, "Ancestor(m, 1)", AncestorFunction.class,
            "Cousin(m, n)", CousinFunction.class, "OpeningPeriod()", OpeningPeriodFunction.class, "ClosingPeriod(l, m)", ClosingPeriodFunction.class,
            "ParallelPeriod(l, 2, m)", ParallelPeriodFunction.class, "{m}.Item(0)", ItemFunction.class,
            "m.Level", LevelFunction.class, "m.Dimension", HierarchyFunction.class, "m.Name", NameFunction.class,
            "m.UniqueName", UniqueNameFunction.class, "m.Properties('p')", PropertiesFunction.class, "l.Ordinal", OrdinalFunction.class,
            "m.Value", TupleValueExpression.class, "Rank(m, s, v)", RankFunction.class, "Median(s, v)", GenericAggrFunction.class,
            "s.Count", GenericAggrFunction.class, "StdevP(s)", StatsFunction.class, "CoalesceEmpty(v, 0)", CoalesceEmptyFunction.class,
            "IIF(v > 1, 1, 0)", IifFunction.class, "IsEmpty(v)", IsEmptyFunction.class, "IsAncestor(a, m)", IsAncestorFunction.class,
            "Children(m)", ChildrenFunction.class, "l.Members", MembersFunction.class, "AddCalculatedMembers(s)", AddCalculatedMembersFunction.class,
            "Ancestors(m, l)", AncestorsFunction.class, "Ascendants(m)", AscendantsFunction.class, "Descendants(m)", DescendantsFunction.class,
            "CrossJoin(a, b, c)", CrossJoinFunction.class, "NonEmptyCrossJoin(a, b)", NonEmptyCrossJoinFunction.class,
            "Union(a, b)", UnionFunction.class, "Intersect(a, b)", IntersectFunction.class, "Except(a, b)", ExceptFunction.class,
            "Generate(a, b)", GenerateFunction.class, "Filter(s, v > 0)", FilterFunction.class, "Order(s, v)", OrderFunction.class,
            "Hierarchize(s)", HierarchizeFunction.class, "Distinct(s)", DistinctFunction.class, "Head(s)", HeadFunction.class,
            "Tail(s, 2)", TailFunction.class, "Subset(s, 1, 2)", SubsetFunction.class, "BottomCount(s, 2, v)", TopOrBottomCountFunction.class,
            "TopPercent(s, 2, v)", TopOrBottomAggrFunction.class, "DrilldownLevel(s, , 1)", DrilldownLevelFunction.class,
            "DrilldownMember(a, b)", DrilldownMemberFunction.class, "DrillupMember(a, b)", DrillupMemberFunction.class,
            "PeriodsToDate(l, m)", PeriodsToDateFunction.class, "Wtd()", PeriodsToDateFunction.class,
            "LastPeriods(3, m)", LastPeriodsFunction.class, "NameToSet('[T]')", NameToSetFunction.class,
            "a IS b", IsFunction.class, "a IS NULL", IsNullFunction.class, "a : b", SetRangeSpecification.class,
            "'s'", ValueExpression.class, "(a, b)", TupleSpecification.class,
        };
        // Stepping by two reads each text together with its class, and the text doubles as the
        // failure message.
        for (int i = 0; i < cases.length; i += 2)
            assertEquals((String) cases[i], cases[i + 1], expr((String) cases[i]).getClass());

        // Lag is accepted only in method form. Here it is applied to an Ancestor result, which
        // becomes argument 0, while the count becomes argument 1.
        AbstractExpression lag = expr("Cousin(m, Ancestor(m, l).Lag(n))");
        assertTrue(arg(lag, 1) instanceof LagFunction);
        assertTrue(arg(arg(lag, 1), 0) instanceof AncestorFunction);
        assertTrue(arg(arg(lag, 1), 1) instanceof NumericExpression);
        assertTrue(arg(expr("m.Lag(2)"), 1) instanceof NumericExpression);
        // AllMembers sets mIncludeCalcMembers on the node it builds.
        assertEquals(true, field(expr("l.AllMembers"), "mIncludeCalcMembers"));
    }

    @Test
    public void functionFlags() throws Exception {
        // Each row gives the source, a private field name and the expected value as text.
        // String.valueOf lets int and boolean fields share one comparison. Keywords match
        // regardless of case, as the lowercase desc shows, and Descendants with no level yields a
        // different code from Descendants with a level.
        String[][] cases = {
            { "Order(s, v)", "mOrderFlags", "0" }, { "Order(s, v, desc)", "mOrderFlags", "1" }, { "Order(s, v, BASC)", "mOrderFlags", "2" },
            { "Order(s, v, BDESC)", "mOrderFlags", "3" }, { "Descendants(m, l)", "mDescFlags", "0" },
            { "Descendants(m)", "mDescFlags", "6" }, { "Descendants(m, 1, SELF_AND_BEFORE)", "mDescFlags", "5" },
            { "Descendants(m, l, LEAVES)", "mDescFlags", "7" }, { "Hierarchize(s)", "mPost", "false" }, { "Hierarchize(s, POST)", "mPost", "true" },
            { "Union(a, b, ALL)", "mAll", "true" }, { "Intersect(a, b, ALL)", "mAll", "true" }, { "Except(a, b)", "mAll", "false" },
            { "Generate(a, b, ALL)", "mAll", "true" }, { "Count(s)", "mExcludeEmpty", "false" }, { "Count(s, EXCLUDEEMPTY)", "mExcludeEmpty", "true" },
            { "Sum(s)", "mFuncType", "0" }, { "Avg(s, v)", "mFuncType", "1" }, { "Min(s)", "mFuncType", "2" }, { "Max(s)", "mFuncType", "3" },
            { "Aggregate(s)", "mFuncType", "4" }, { "Count(s)", "mFuncType", "8" }, { "Variance(s)", "mFuncType", "100" },
            { "VarP(s)", "mFuncType", "200" }, { "Stdev(s)", "mFuncType", "300" }, { "StdDevP(s)", "mFuncType", "400" },
            { "TopCount(s, 1)", "mFuncType", "0" }, { "BottomCount(s, 1)", "mFuncType", "1" }, { "TopSum(s, 1)", "mFuncType", "0" },
            { "BottomSum(s, 1)", "mFuncType", "1" }, { "BottomPercent(s, 1)", "mFuncType", "3" },
        };
        for (String[] c : cases)
            assertEquals(c[0], c[2], String.valueOf(field(expr(c[0]), c[1])));
        // RECURSIVE is checked only through toString, so it appears there when given and is absent
        // otherwise.
        assertTrue(expr("DrilldownMember(a, b, RECURSIVE)").toString().contains("RECURSIVE"));
        assertFalse(expr("DrilldownMember(a, b)").toString().contains("RECURSIVE"));
        // Ytd and Qtd each build a level argument whose mArg2 holds a fixed code, and the code
        // differs between the two.
        assertEquals(4, field(field(expr("Ytd(m)"), "mLevel"), "mArg2"));
        assertEquals(6, field(field(expr("Qtd()"), "mLevel"), "mArg2"));

        // The parser rejects a bracketed keyword, an unknown keyword, a number in the flag slot, a
        // missing required argument, Lag in call form and an unknown function name. Any exception
        // other than ParseException errors the test rather than passing it.
        for (String bad : new String[] { "Order(s, v, [DESC])", "Order(s, v, SIDEWAYS)", "Union(a, b, 1)", "Head()", "Lag(m)", "Nonsense(a)" })
            try {
                expr(bad);
                fail(bad);
            } catch (ParseException expected) {
            }
    }

    @Test
    public void valueAndSetContexts() throws Exception {
        // bare for the lookup callers
        assertTrue(expr("[Time].[2003]") instanceof IdentifierSpecification);
        // A method applied to a bare name still builds the function node.
        assertTrue(expr("[Time].[2003].PrevMember") instanceof PrevMemberFunction);
        // a member used as a value is the value of its tuple
        AbstractExpression sum = expr("[M].[a] + [T].CurrentMember");
        // Both operands of + are wrapped, each as a TupleValueExpression around a
        // TupleSpecification, so CurrentMember sits three levels down.
        assertTrue(arg(sum, 0) instanceof TupleValueExpression && arg(arg(sum, 0), 0) instanceof TupleSpecification);
        assertTrue(arg(arg(arg(sum, 1), 0), 0) instanceof CurrentMemberFunction);
        // A parenthesised tuple used in a comparison is wrapped the same way.
        assertTrue(arg(expr("([M].[a], [T].[b]) > 2"), 0) instanceof TupleValueExpression);
        // In value context the bare name itself is wrapped as a tuple value.
        assertTrue(new MDXParser("[M].[a]").Expression(true, false) instanceof TupleValueExpression);
        // a set argument that is not a set node becomes one
        assertTrue(arg(expr("Sum([S], [M].[a])"), 0) instanceof SetListSpecification);
        // Sum's value argument is a member, so it is read as a tuple value.
        assertTrue(arg(expr("Sum([S], [M].[a])"), 1) instanceof TupleValueExpression);
        // In set context a function that already yields a set is kept as it is, but a bare name is
        // wrapped in a SetListSpecification.
        assertTrue(new MDXParser("[T].[a].Children").Expression(false, true) instanceof ChildrenFunction);
        assertTrue(new MDXParser("[S]").Expression(false, true) instanceof SetListSpecification);
        // Rank reads its first argument as a tuple
        assertTrue(arg(expr("Rank(m, s)"), 0) instanceof TupleSpecification);
        // the count of NonEmptyCrossJoin is the literal
        assertTrue(field(expr("NonEmptyCrossJoin(a, b, 1)"), "mSets") instanceof AbstractExpression[]);
        // The trailing 1 is not stored as a third set, so mSets holds only the two sets.
        assertEquals(2, ((AbstractExpression[]) field(expr("NonEmptyCrossJoin(a, b, 1)"), "mSets")).length);
        // set operators
        assertTrue(expr("{a} * {b}") instanceof CrossJoinFunction);
        assertTrue(expr("{a} + b") instanceof UnionFunction);
        assertTrue(expr("a - {b}") instanceof ExceptFunction);
        assertTrue(expr("a - b") instanceof NumericExpression);
        // one element in parentheses: a name is a tuple, anything else only grouped
        assertTrue(expr("(a)") instanceof TupleSpecification);
        assertTrue(expr("(1 + 2)") instanceof NumericExpression);
    }

    @Test
    public void operatorPrecedence() throws Exception {
        // toString parenthesises every operand, so the nesting shows how operators bind: * before
        // +, - from the left, and unary minus before * and %.
        assertEquals("((1)+((2)*(3)))", expr("1 + 2 * 3").toString());
        assertEquals("(((1)+(2))*(3))", expr("(1 + 2) * 3").toString());
        assertEquals("(((1)-(2))-(3))", expr("1 - 2 - 3").toString());
        assertEquals("(((-(1))*(2))%(3))", expr("-1 * 2 % 3").toString());
        AbstractExpression b = expr("NOT 1 = 2 AND 3 < 4 + 1 OR 5 >= 6 XOR 7 <> 8");
        // Each comparison binds before NOT, NOT before AND, AND before OR, and XOR is applied last
        // here.
        assertEquals("((( NOT (((1) = (2))) AND ((3) < ((4)+(1)))) OR ((5) >= (6))) XOR ((7) <> (8)))", b.toString());
    }

    @Test
    public void namesGiveTheSamePartsAsParseQualifiedName() throws Exception {
        // The names cover brackets with spaces, ]] escapes inside brackets, spaces around dots,
        // non-ASCII and $ in a bare part, a bare number after a dot, a single part, and Set and
        // Rows used as name parts. AbstractCompiler.ParseQualifiedName gives the expected parts.
        String[] names = { "[Time].[2003]", "Time . [2003] .Q1", "[a]]b.c]].[d]", "measures.[Unit Price]", "é$_1.x", "[Time].2003", "a", "x.Set.Rows" };
        for (String n : names) {
            String[] expected = AbstractCompiler.ParseQualifiedName(n);
            assertArrayEquals(n, expected, new MDXParser(n).QualIdentSpecification().getName());
            assertArrayEquals(n, expected, ((IdentifierSpecification) expr(n)).getName());
        }
        // Equality of the parsed names ignores bracketing and case, so [A].b equals [A].[B].
        assertEquals(new MDXParser("[A].b").QualIdentSpecification(), new MDXParser("[A].[B]").QualIdentSpecification());
    }

    @Test
    public void syntaxErrorsAreParseExceptions() throws Exception {
        // The parser must reject a missing cube name, trailing text, an unknown character, an
        // unclosed string, bracket or comment, and a bracketed part after a function, each with a
        // ParseException.
        String[] bad = { "SELECT FROM", "SELECT {a} ON 0 FROM x junk", "SELECT ~ FROM x", "SELECT {'open} ON 0 FROM x",
                "SELECT {[open} ON 0 FROM x", "SELECT /* open FROM x", "SELECT x.Parent.[y] ON 0 FROM x" };
        for (String s : bad)
            try {
                new MDXParser(s).SingleSelectStatement();
                fail(s);
            } catch (ParseException expected) {
            }
        try {
            new MDXParser("a.#").QualIdentSpecification();
            fail();
        } catch (ParseException expected) {
        }
        try {
            // Through MDXCompiler the same kind of parse failure surfaces as
            // CubeException.SyntaxError rather than ParseException.
            new MDXCompiler("SELECT {a} ON 0 FROM [Sales] WHERE").Compile(new ExecutionContext(null));
            fail();
        } catch (CubeException.SyntaxError expected) {
        }
    }
}
