package com.weldezo.is.provider.ruleset;

import com.weldezo.is.util.Buildable;
import com.weldezo.is.util.Factory;
import com.weldezo.is.util.xml.BuildableXmlAdapter;

import java.io.Serializable;
import java.util.logging.Logger;

import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * JAXB marshals this class through Adapter, which converts to and from Builder.
 */
@XmlJavaTypeAdapter(type = QueryRule.Builder.class, value = QueryRule.Adapter.class)
public class QueryRule implements Serializable, Buildable<QueryRule, QueryRule.Builder> {
    private static final Logger LOGGER = Logger.getLogger(QueryRule.class.getName());

    private final String name;
    private final OnMatchEnum onMatch;
    private final ReplaceEnum replace;
    private final Substitution subst;

    // -------------------------------------------------------------
    // Constructors
    // -------------------------------------------------------------
    public QueryRule(@NotNull final RuleAttributeValueMap attributes) {
        // Initilaize instance variables
        this.name = attributes.get(RuleAttributeEnum.NAME);
        // Rules built from attributes get an empty Substitution; expression and substitution text
        // come only through the Builder.
        this.onMatch = attributes.get(RuleAttributeEnum.ONMATCH);
        this.replace = attributes.get(RuleAttributeEnum.REPLACE);

        // A query rule contains a Substitution
        this.subst = new Substitution();
    }

    public QueryRule(@NotNull Builder src) {
        // Initilaize instance variables
        this.name = src.name;
        this.onMatch = src.onMatch;
        this.replace = src.replace;
        this.subst = new Substitution(src.expression, src.substitution);
    }

    /**
     * Builds the same Builder contents as getBuilder; keep the two in step when fields are added.
     */
    public static Builder queryRuleBuilder(QueryRule queryRule) {
        Builder result = new Builder();
        result.name = queryRule.name;
        result.onMatch = queryRule.onMatch;
        result.replace = queryRule.replace;
        result.expression = queryRule.subst.getExpression();
        result.substitution = queryRule.subst.getSubstitution();
        return result;
    }

    @Override public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof QueryRule)) return false;

        QueryRule queryRule = (QueryRule) o;

        // Equality covers name, onMatch, replace and subst, the same fields hashCode combines;
        // change both together.
        if (name != null ? !name.equals(queryRule.name) : queryRule.name != null) return false;
        if (onMatch != queryRule.onMatch) return false;
        if (replace != queryRule.replace) return false;
        if (subst != null ? !subst.equals(queryRule.subst) : queryRule.subst != null) return false;

        return true;
    }

    @Override public int hashCode() {
        // Each field is folded in with multiplier 31; a null field contributes 0.
        int result = name != null ? name.hashCode() : 0;
        result = 31 * result + (onMatch != null ? onMatch.hashCode() : 0);
        result = 31 * result + (replace != null ? replace.hashCode() : 0);
        result = 31 * result + (subst != null ? subst.hashCode() : 0);
        return result;
    }

    @Override public String toString() {
        return "QueryRule{" +
               "name='" + name + '\'' +
               ", onMatch=" + onMatch +
               ", replace=" + replace +
               ", subst=" + subst +
               '}';
    }

    @Override
    @NotNull
    public Builder getBuilder() {
        Builder result = new Builder();
        result.name = name;
        result.onMatch = onMatch;
        result.replace = replace;
        result.expression = subst.getExpression();
        result.substitution = subst.getSubstitution();
        return result;
    }

    // -------------------------------------------------------------
    // Public Accessor Methods
    // -------------------------------------------------------------
    public String getName() {
        return name;
    }

    // -------------------------------------------------------------
    // ruleTypeEnum Methods
    // -------------------------------------------------------------
    /**
     * Does the passed in query string, apply to this QueryRule
     *
     * @param imageId image id, used for logging
     * @param query String to check query rule for match
     * @return the transformed query, or null if the rule did not match
     * @throws RuleSetException if the rule matched and its onMatch action is ERROR
     */
    public @Nullable QueryRuleResults processQuery( String imageId, String query)
            throws RuleSetException {
        // Only checked when assertions are enabled; otherwise a null query reaches subst.apply.
        assert query != null;

        // Transform (if applicable) the passed-in query by applying 'subst' to 'query'.
        String result = subst.apply(query, replace);

        // If query matched
        if (result != null) {
            // Log that the query rule was matched
            LOGGER.finer("Query rule matched : " + name);
            LOGGER.finest("Query rule expression : " + subst.getExpression());
            LOGGER.finest("Query rule subsititution : " + subst.getSubstitution());

            // If the onMatch action was to ERROR, then
            if (onMatch == OnMatchEnum.ERROR) {
                // Throw an error if onMatch was error
                // The Substitution has no effect
                String extraErrorInfo = null;
                LOGGER.finer("Query Rule returned an ERROR. No changes made.");
                // Error code 0 carries the original query, and the substituted result is
                // discarded.
                throw new RuleSetException(0, query, extraErrorInfo);
            }

            // Log that the query rule modified the request
            LOGGER.finer("Request mapped to: " + imageId + "?" + result);

            // Return query with modification
            return new QueryRuleResults(result, onMatch);
        } else {
            // Log that the query rule was NOT matched
            LOGGER.finest("Query rule NOT matched : " + name + '('+ subst.getExpression() + ')');
        }

        // Null means the expression did not match, as opposed to a match that leaves the query
        // unchanged.
        return null;
    }


    @XmlType(name = "queryRule")
    public static class Builder implements Factory<QueryRule> {
        public String name;
        public OnMatchEnum onMatch;
        public ReplaceEnum replace;
        public String expression;
        public String substitution;
        public boolean replaceAll;

        {
            // Defaults used when the XML omits an attribute: BREAK on match, replace FIRST, empty
            // name, expression and substitution.
            name = "";
            onMatch = OnMatchEnum.BREAK;
            replace = ReplaceEnum.FIRST;
            expression = "";
            substitution = "";
            replaceAll = false;
        }

        @Override
        @NotNull
        public QueryRule getProduct() {
            return new QueryRule(this);
        }
    }

    public static class Adapter extends BuildableXmlAdapter<Builder, QueryRule> {
        public Adapter() {
            super(Builder.class, QueryRule.class);
        }
    }
}
