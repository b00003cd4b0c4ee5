/*
 * Maps connection type codes such as db to constants and back. fromValue needs an exact,
 * case-sensitive match and throws IllegalArgumentException otherwise, including for null.
 */
package oracle.essbase.ds.connection;

public enum ConnectionTypes {
    FILE("file"), DB("db"), ESSBASE("essbase"), BI("bi");

    private String type;

    ConnectionTypes() {
    };

    ConnectionTypes(String type) {
        this.type = type;
    }

    public String value() {
        return type;
    }

    public static ConnectionTypes fromValue(String v) {
        for (ConnectionTypes c : ConnectionTypes.values()) {
            if (c.type.equals(v)) {
                return c;
            }
        }
        throw new IllegalArgumentException(v);
    }
}
