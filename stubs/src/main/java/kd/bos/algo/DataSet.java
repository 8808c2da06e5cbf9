// Stand-in for the host platform: a forward-read set of rows with named fields, grouped and summed
// in memory.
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

    /** The rows grouped by some fields, with the sums asked for. */
    public static class GroupbyDataSet {
        private final DataSet source;
        private final String[] groupFields;
        private final List<String> sumFields = new ArrayList<>();

        GroupbyDataSet(DataSet source, String[] groupFields) {
            this.source = source;
            this.groupFields = groupFields;
        }

        public GroupbyDataSet sum(String field) {
            sumFields.add(field);
            return this;
        }

        public DataSet finish() {
            Map<List<Object>, Object[]> groups = new LinkedHashMap<>();
            for (Row row : source) {
                List<Object> key = new ArrayList<>();
                for (String f : groupFields) {
                    key.add(row.get(f));
                }
                Object[] out = groups.computeIfAbsent(key, k -> {
                    Object[] o = Arrays.copyOf(k.toArray(), groupFields.length + sumFields.size());
                    Arrays.fill(o, groupFields.length, o.length, BigDecimal.ZERO);
                    return o;
                });
                for (int i = 0; i < sumFields.size(); i++) {
                    Object v = row.get(sumFields.get(i));
                    if (v != null) {
                        out[groupFields.length + i] = ((BigDecimal) out[groupFields.length + i]).add(new BigDecimal(v.toString()));
                    }
                }
            }
            List<String> names = new ArrayList<>(Arrays.asList(groupFields));
            names.addAll(sumFields);
            return new DataSet(names, new ArrayList<>(groups.values()));
        }
    }
}
