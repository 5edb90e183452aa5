// Stand-in for the framework's cronapi.Var: a value with its type, built from the callers' use.
package cronapi;

import cronapi.database.DataSource;

import java.util.List;
import java.util.Map;

public class Var {

    public enum Type { NULL, STRING, LIST, OBJECT }

    private final Object object;

    private Var(Object object) {
        this.object = object;
    }

    public static Var valueOf(Object object) {
        return object instanceof Var ? (Var) object : new Var(object);
    }

    public Type getType() {
        if (object == null) return Type.NULL;
        if (object instanceof String) return Type.STRING;
        if (object instanceof List) return Type.LIST;
        return Type.OBJECT;
    }

    public Object getObject() {
        return object;
    }

    /**
     * A list as it is, or the records of a DataSource.
     */
    public List<?> getObjectAsList() {
        if (object instanceof DataSource) {
            return ((DataSource) object).getPage().getContent();
        }
        return (List<?>) object;
    }

    public String getObjectAsString() {
        return object == null ? null : object.toString();
    }

    /**
     * A field of a record; a missing field is a NULL value.
     */
    public Var getField(String name) {
        return valueOf(((Map<?, ?>) object).get(name));
    }
}
