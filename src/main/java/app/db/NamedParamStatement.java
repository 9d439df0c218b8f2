/*
 * Wraps a JDBC PreparedStatement so that parameters are bound by name instead of by position. Each
 * constructor first rewrites the SQL, turning every :name outside quotes into ? and recording for
 * each name the one-based positions where it appeared, and only then prepares the rewritten text
 * on a connection. The setters look up a name's positions and bind the same value at each one, so
 * a name used twice is set once. Statements run through the execute methods and are released with
 * close, which makes the class usable in try-with-resources.
 */
package app.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import lombok.SneakyThrows;

public final class NamedParamStatement implements AutoCloseable
{
    private final PreparedStatement statement;
    /**
     * Maps each parameter name to its positions. translateNamedParameters fills it with List
     * values and then replaces each one with an int[], so after construction only int[] values
     * remain, and getParameterIndexes casts to that type.
     */
    private final Map parameterIndexes = new HashMap();

    /**
     * Lombok's SneakyThrows lets the SQLException from prepareStatement escape without a throws
     * clause. The two int arguments are the result set type and concurrency codes, passed straight
     * to the driver.
     */
    @SneakyThrows
    public NamedParamStatement( String sql,  Connection connection)
    {
        sql = translateNamedParameters(sql, parameterIndexes);
        this.statement = connection.prepareStatement(sql, 1004,  1008);
    }

    @SneakyThrows
    public NamedParamStatement( String sql)
    {
        sql = translateNamedParameters(sql, parameterIndexes);
        this.statement = SettingsDatabase.getConnection().prepareStatement(sql, 1004,  1008);
    }

    /**
     * The flag picks the connection source: true uses Database and false uses SettingsDatabase.
     * The SQL is translated the same way in both cases.
     */
    @SneakyThrows
    public NamedParamStatement( String sql, final boolean isFault)
    {
        sql = translateNamedParameters(sql, parameterIndexes);
        if(isFault)
            this.statement = Database.getConnection().prepareStatement(sql, 1004,  1008);
        else
            this.statement = SettingsDatabase.getConnection().prepareStatement(sql, 1004,  1008);
    }

    /**
     * Rewrites named parameters to ? in one left-to-right scan and fills map as a side effect. For
     * example, "a = :id OR b = :id AND c = :nm" becomes "a = ? OR b = ? AND c = ?" with id -> {1,
     * 2} and nm -> {3}. Text inside single or double quotes is copied unchanged, so ':id' inside a
     * literal is not a parameter.
     */
    private static String translateNamedParameters( String sql,  Map map)
    {
        boolean inSingleQuote = false;
        boolean inDoubleQuote = false;
        // Holds the next JDBC position to hand out; JDBC parameter positions start at 1.
        int index = 1;

        final StringBuilder newSql = new StringBuilder(sql.length());
        final int length = sql.length();

        for (int i = 0; i < length; i++) {
            char c = sql.charAt(i);

            if (inSingleQuote) {
                if (c == '\'') {
                    inSingleQuote = false;
                }
            } else if (inDoubleQuote) {
                if (c == '"') {
                    inDoubleQuote = false;
                }
            } else {
                if (c == '\'') {
                    inSingleQuote = true;
                } else if (c == '"') {
                    inDoubleQuote = true;
                } else if (c == ':' && i + 1 < length && Character.isJavaIdentifierStart(sql.charAt(i + 1))) {
                    int j = i + 2;
                    while (j < length && Character.isJavaIdentifierPart(sql.charAt(j))) {
                        j++;
                    }
                    // j stops at the first non-identifier character, so for ":id)" the name is
                    // "id". After i is advanced by the name's length, the loop's own increment
                    // lands on the first character past the name, so the name is never copied.
                    final String name = sql.substring(i + 1, j);
                    c = '?'; // replace the parameter with a question mark
                    i += name.length(); // skip past the end of the parameter

                    List indexList = (List) map.get(name);
                    if (indexList == null) {
                        indexList = new LinkedList();
                        map.put(name, indexList);
                    }
                    indexList.add(new Integer(index));

                    index++;
                }
            }
            newSql.append(c);
        }


        // This second pass turns each position list into an int[] in place. setValue on an entry
        // is allowed during iteration because it does not change the map's structure.
        final Iterator itr = map.entrySet().iterator();
        while (itr.hasNext()) {
            Map.Entry entry = (Map.Entry)itr.next();
            List list = (List)entry.getValue();
            int[] indexes = new int[list.size()];
            int i = 0;
            Integer integer;
            for (Iterator it2 = list.iterator(); it2.hasNext(); indexes[(i++)] = integer.intValue()) {
                integer = (Integer)it2.next();
            }
            entry.setValue(indexes);
        }

        return newSql.toString();
    }

    /**
     * Throws IllegalArgumentException for a name that never occurred in the SQL, including a name
     * that appeared only inside quotes.
     */
    private int[] getParameterIndexes( String name)
    {
        final int[] parameterIndexes;

        if ((parameterIndexes = (int[])this.parameterIndexes.get(name)) == null) {
            throw new IllegalArgumentException("Parameter not found: " + name);
        }

        return parameterIndexes;
    }

    /**
     * Binds the value at every position of the name. A null becomes SQL NULL typed as VARCHAR
     * instead of a setString call with null; the other typed setters follow the same pattern with
     * their own SQL type.
     */
    @SneakyThrows
    public final void setString( String name,  String value)
    {
        final int[] indexes = getParameterIndexes(name);
        for (int i = 0; i < indexes.length; i++)
            if(value == null)
                statement.setNull(indexes[i], Types.VARCHAR);
            else
                statement.setString(indexes[i], value);
    }

    @SneakyThrows
    public final void setInt( String name,  Integer value)
    {
        final int[] indexes = getParameterIndexes(name);
        for (int i = 0; i < indexes.length; i++)
            if(value == null)
                statement.setNull(indexes[i], Types.INTEGER);
            else
                statement.setInt(indexes[i], value);
    }

    /**
     * Unlike the SneakyThrows setters, this one declares SQLException, so callers must handle it.
     */
    public final void setDouble( String name,  Double value) throws SQLException
    {
        final int[] indexes = getParameterIndexes(name);
        for (int i = 0; i < indexes.length; i++)
            if(value == null)
                statement.setNull(indexes[i], Types.DOUBLE);
            else
                statement.setDouble(indexes[i], value);
    }

    @SneakyThrows
    public final void setLong( String name,  Long value)
    {
        final int[] indexes = getParameterIndexes(name);
        for (int i = 0; i < indexes.length; i++)
            if(value == null)
                statement.setNull(indexes[i], Types.BIGINT);
            else
                statement.setLong(indexes[i], value);
    }

    /**
     * Untyped setter: writes SQL NULL for null, else the value as the driver maps its class.
     */
    public final void setObject( String name,  Object value) throws SQLException
    {
        final int[] indexes = getParameterIndexes(name);
        for (int i = 0; i < indexes.length; i++)
            if(value == null)
                statement.setNull(indexes[i], Types.NULL);
            else
                statement.setObject(indexes[i], value);
    }

    public final boolean execute() throws SQLException {
        return statement.execute();
    }

    public final ResultSet executeQuery() throws SQLException
    {
        return statement.executeQuery();
    }

    public final int executeUpdate() throws SQLException
    {
        return statement.executeUpdate();
    }

    /**
     * Closes only the prepared statement; the connection that was passed in or fetched by the
     * constructor is not closed here.
     */
    @Override
    public final void close() throws SQLException {
        statement.close();
    }

    @Override
    public final String toString() {
        return statement.toString();
    }
}
