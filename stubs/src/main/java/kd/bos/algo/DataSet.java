// Stand-in for the host platform: a forward-read set of rows with named fields, grouped, joined and
// filtered in memory.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DataSet implements Iterable<Row>, AutoCloseable {
    private final List<String> fields;
    private final List<Row> rows;
    private int position;

    public DataSet(List<String> fields, List<Object[]> values) {
        this.fields = new ArrayList<>(fields);
        this.rows = new ArrayList<>();
        for (Object[] v : values) {
            rows.add(new Row(this.fields, v));
        }
    }

    public boolean hasNext() {
        return position < rows.size();
    }

    public Row next() {
        return rows.get(position++);
    }

    @Override
    public Iterator<Row> iterator() {
        Iterator<Row> it = rows.subList(position, rows.size()).iterator();
        position = rows.size();
        return it;
    }

    /** Whether no row is left to read. */
    public boolean isEmpty() {
        return !hasNext();
    }

    /** The rows left here followed by those left in the others, read by this set's field names. */
    public DataSet union(DataSet[] others) {
        List<Object[]> values = new ArrayList<>();
        for (DataSet set : concat(this, others)) {
            for (Row row : set.rows.subList(set.position, set.rows.size())) {
                Object[] v = new Object[fields.size()];
                for (int i = 0; i < v.length; i++) {
                    v[i] = row.get(fields.get(i));
                }
                values.add(v);
            }
        }
        return new DataSet(fields, values);
    }

    private static List<DataSet> concat(DataSet first, DataSet[] others) {
        List<DataSet> sets = new ArrayList<>(List.of(first));
        sets.addAll(Arrays.asList(others));
        return sets;
    }

    public DataSet copy() {
        List<Object[]> values = new ArrayList<>();
        for (Row row : rows.subList(position, rows.size())) {
            values.add(row.values().clone());
        }
        return new DataSet(fields, values);
    }

    public GroupbyDataSet groupBy(String[] groupFields) {
        return new GroupbyDataSet(this, groupFields == null ? new String[0] : groupFields);
    }

    @Override
    public void close() {
        position = rows.size();
    }

    /** The names of the fields. */
    public RowMeta getRowMeta() {
        return () -> fields.toArray(new String[0]);
    }

    /**
     * The rows left that pass the expression: conditions "field is null" or "field = value" (a
     * number or a text in quotes), joined by "or".
     */
    public DataSet filter(String expression) {
        List<Object[]> values = new ArrayList<>();
        for (Row row : rows.subList(position, rows.size())) {
            for (String condition : expression.split("(?i) or ")) {
                String[] parts = condition.trim().split("(?i)\\s+is\\s+null|\\s*=\\s*");
                Object value = row.get(parts[0].trim());
                boolean passes = condition.toLowerCase().contains(" is null") ? value == null : value != null && matches(value, parts[1].trim());
                if (passes) {
                    values.add(row.values().clone());
                    break;
                }
            }
        }
        return new DataSet(fields, values);
    }

    private static boolean matches(Object value, String literal) {
        if (literal.startsWith("'")) {
            return value.toString().equals(literal.substring(1, literal.length() - 1));
        }
        return new BigDecimal(value.toString()).compareTo(new BigDecimal(literal)) == 0;
    }

    /** A left join of the rows left here with those left in the other set. */
    public JoinDataSet leftJoin(DataSet other) {
        return new JoinDataSet(this, other);
    }

    /** The names of a set's fields. */
    public interface RowMeta {
        String[] getFieldNames();
    }

    /** A left join on one field of each side: every left row, with the values of each right row that matches, or none. */
    public static class JoinDataSet {
        private final DataSet left;
        private final DataSet right;
        private String leftField;
        private String rightField;
        private String[] leftFields;
        private String[] rightFields;

        JoinDataSet(DataSet left, DataSet right) {
            this.left = left;
            this.right = right;
        }

        public JoinDataSet on(String leftField, String rightField) {
            this.leftField = leftField;
            this.rightField = rightField;
            return this;
        }

        public JoinDataSet select(String[] leftFields, String[] rightFields) {
            this.leftFields = leftFields;
            this.rightFields = rightFields;
            return this;
        }

        public DataSet finish() {
            List<String> names = new ArrayList<>(Arrays.asList(leftFields));
            names.addAll(Arrays.asList(rightFields));
            List<Row> rightRows = new ArrayList<>(right.rows.subList(right.position, right.rows.size()));
            List<Object[]> values = new ArrayList<>();
            for (Row row : left.rows.subList(left.position, left.rows.size())) {
                boolean matched = false;
                for (Row other : rightRows) {
                    if (String.valueOf(row.get(leftField)).equals(String.valueOf(other.get(rightField)))) {
                        values.add(joined(row, other));
                        matched = true;
                    }
                }
                if (!matched) {
                    values.add(joined(row, null));
                }
            }
            return new DataSet(names, values);
        }

        private Object[] joined(Row row, Row other) {
            Object[] v = new Object[leftFields.length + rightFields.length];
            for (int i = 0; i < leftFields.length; i++) {
                v[i] = row.get(leftFields[i]);
            }
            for (int i = 0; i < rightFields.length; i++) {
                v[leftFields.length + i] = other == null ? null : other.get(rightFields[i]);
            }
            return v;
        }
    }

    /** The rows grouped by some fields: one row for each distinct combination of their values. */
    public static class GroupbyDataSet {
        private final DataSet source;
        private final String[] groupFields;

        GroupbyDataSet(DataSet source, String[] groupFields) {
            this.source = source;
            this.groupFields = groupFields;
        }

        public DataSet finish() {
            Map<List<Object>, Object[]> groups = new LinkedHashMap<>();
            for (Row row : source) {
                List<Object> key = new ArrayList<>();
                for (String f : groupFields) {
                    key.add(row.get(f));
                }
                groups.putIfAbsent(key, key.toArray());
            }
            return new DataSet(Arrays.asList(groupFields), new ArrayList<>(groups.values()));
        }
    }
}
