// Stand-in for the host platform: a query condition on entity fields (dotted paths allowed),
// joined with and/or, evaluated against stored rows.
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class QFilter {
    private final String property;
    private final String cp;
    private final Object value;
    private final List<QFilter> ands = new ArrayList<>();
    private final List<QFilter> ors = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property.trim();
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    /** Parses "a = 'x' and b = ?" style text: conditions joined by "and", values inline or as ?. */
    public static QFilter of(String expr, Object... params) {
        QFilter result = null;
        int param = 0;
        for (String part : expr.split("(?i)\\s+and\\s+")) {
            String[] m = part.trim().split("\\s*(<=|>=|!=|<>|=|<|>)\\s*", 2);
            String cp = part.substring(m[0].length()).trim().replaceAll("^(<=|>=|!=|<>|=|<|>).*$", "$1");
            String raw = m[1].trim();
            Object v = "?".equals(raw) ? params[param++] : raw.startsWith("'") ? raw.substring(1, raw.length() - 1) : new BigDecimal(raw);
            QFilter f = new QFilter(m[0], cp, v);
            result = result == null ? f : result.and(f);
        }
        return result;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter and(QFilter other) {
        ands.add(other);
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter other) {
        ors.add(other);
        return this;
    }

    public QFilter copy() {
        QFilter copy = new QFilter(property, cp, value);
        ands.forEach(f -> copy.ands.add(f.copy()));
        ors.forEach(f -> copy.ors.add(f.copy()));
        return copy;
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    public String getProperty() {
        return property;
    }

    public static boolean matchesAll(DynamicObject row, QFilter... filters) {
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null && !f.matches(row)) {
                    return false;
                }
            }
        }
        return true;
    }

    public boolean matches(DynamicObject row) {
        boolean ok = self(row);
        for (QFilter f : ands) {
            ok = ok && f.matches(row);
        }
        for (QFilter f : ors) {
            ok = ok || f.matches(row);
        }
        return ok;
    }

    private boolean self(DynamicObject row) {
        List<Object> found = row.containsProperty(property) || property.indexOf('.') > 0 ? row.getAll(property) : List.of(row.values().getOrDefault(property, ""));
        for (Object v : found) {
            if (test(v)) {
                return true;
            }
        }
        return false;
    }

    private boolean test(Object v) {
        switch (cp) {
            case "is null":
                return v == null || "".equals(v);
            case "is not null":
                return v != null && !"".equals(v);
            case "in":
            case "not in":
                boolean in = false;
                Iterable<?> set = value instanceof Collection ? (Collection<?>) value : value instanceof Object[] ? List.of((Object[]) value) : List.of(value);
                for (Object x : set) {
                    in = in || compare(v, x) == 0;
                }
                return in == "in".equals(cp);
            case "like":
                // Only % acts as a wildcard here, and the pattern is a Java regex, so characters
                // such as . or ( in the value act as regex syntax; in SQL LIKE, _ also stands for
                // any one character and other characters match themselves.
                return v != null && v.toString().matches(value.toString().replace("%", ".*"));
            default:
                int c = compare(v, value);
                switch (cp) {
                    case "=":
                        return c == 0;
                    case "!=":
                    case "<>":
                        return c != 0;
                    case ">":
                        return c > 0;
                    case ">=":
                        return c >= 0;
                    case "<":
                        return c < 0;
                    case "<=":
                        return c <= 0;
                    default:
                        throw new UnsupportedOperationException("operator " + cp);
                }
        }
    }

    /** Compares a stored value with a filter value: numbers by value, rows by id, dates by time. */
    public static int compare(Object a, Object b) {
        a = plain(a);
        b = plain(b);
        // A null met by a number counts as zero here, so a missing amount equals 0; in SQL,
        // comparing NULL with a value never matches.
        if (a == null && b instanceof BigDecimal) {
            a = BigDecimal.ZERO;
        }
        if (b == null && a instanceof BigDecimal) {
            b = BigDecimal.ZERO;
        }
        if (a == null || b == null) {
            return a == b ? 0 : a == null ? -1 : 1;
        }
        if (a instanceof BigDecimal && b instanceof BigDecimal) {
            return ((BigDecimal) a).compareTo((BigDecimal) b);
        }
        if (a instanceof BigDecimal || b instanceof BigDecimal) {
            try {
                return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString()));
            } catch (NumberFormatException e) {
                return a.toString().compareTo(b.toString());
            }
        }
        if (a instanceof Date && b instanceof Date) {
            return ((Date) a).compareTo((Date) b);
        }
        return a.toString().compareTo(b.toString());
    }

    private static Object plain(Object v) {
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        return v;
    }

    @Override
    public String toString() {
        return property + " " + cp + " " + value + (ands.isEmpty() ? "" : " and " + ands) + (ors.isEmpty() ? "" : " or " + ors);
    }
}
