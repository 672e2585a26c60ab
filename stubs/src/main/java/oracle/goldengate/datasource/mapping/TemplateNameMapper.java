/*
 * Stands in for the GoldenGate Java Adapter, which Oracle ships only inside its product.
 * Written from its callers in this repository.
 */
package oracle.goldengate.datasource.mapping;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.goldengate.datasource.meta.TableName;
import oracle.goldengate.util.ConfigException;

/**
 * Resolves a template of literal text and ${keyword}s for a table.
 */
public class TemplateNameMapper
{
    private static final Pattern KEYWORD = Pattern.compile("\\$\\{([^}]*)\\}");

    /** The keywords known to the mapper and how each resolves from a table name. */
    private static final Map<String, Function<TableName, String>> RESOLVERS = new HashMap<>();
    static {
        RESOLVERS.put("fullyQualifiedTableName", TableName::getFullyQualifiedName);
        RESOLVERS.put("catalogName", TableName::getCatalogName);
        RESOLVERS.put("schemaName", TableName::getSchemaName);
        RESOLVERS.put("tableName", TableName::getTableName);
    }

    /** The literal text around the keywords: one more than the keywords. */
    private final List<String> literals = new ArrayList<>();
    /** The keywords, each between two literals. */
    private final List<String> keywords = new ArrayList<>();

    /**
     * Splits the template into literal text and keywords.
     * @param template The template.
     */
    public void parseTemplate(String template)
    {
        Matcher matcher = KEYWORD.matcher(template);
        int start = 0;
        while(matcher.find()) {
            if(!RESOLVERS.containsKey(matcher.group(1))) {
                throw new ConfigException("The keyword [" + matcher.group() + "] of the template [" + template + "] is not supported.");
            }
            this.literals.add(template.substring(start, matcher.start()));
            this.keywords.add(matcher.group(1));
            start = matcher.end();
        }
        this.literals.add(template.substring(start));
    }

    /**
     * Resolves the template for the table; the other parameters are not used here.
     * @return The resolved template.
     */
    public String performMapping(Object operation, Object transaction, TableName tableName, boolean unused, OperationCountInfo countInfo)
    {
        StringBuilder sb = new StringBuilder(this.literals.get(0));
        for(int i = 0; i < this.keywords.size(); i++) {
            sb.append(RESOLVERS.get(this.keywords.get(i)).apply(tableName));
            sb.append(this.literals.get(i + 1));
        }
        return sb.toString();
    }

    /**
     * Appends the parsed pieces in readable form.
     * @param sb The builder to append to.
     */
    public void logState(StringBuilder sb)
    {
        sb.append("text \"").append(this.literals.get(0)).append('"');
        for(int i = 0; i < this.keywords.size(); i++) {
            sb.append(", keyword ").append(this.keywords.get(i));
            sb.append(", text \"").append(this.literals.get(i + 1)).append('"');
        }
    }
}
