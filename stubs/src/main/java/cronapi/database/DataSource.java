// Stand-in for the framework's cronapi.database.DataSource: reads an entity's records from the JSON
// file that the system property "app.data" names, keyed by entity name.
package cronapi.database;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.List;
import java.util.Map;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;

public class DataSource {

    private final String entityName;

    private Page<Object> page;

    public DataSource(String entityName) {
        this.entityName = entityName;
    }

    /**
     * Loads the entity's records; null is no filter, the only one this stand-in takes.
     */
    public void filter(String query) {
        if (query != null) {
            throw new UnsupportedOperationException("Only filter(null) is supported");
        }
        try {
            Map<?, ?> data = new ObjectMapper().readValue(new File(System.getProperty("app.data")), Map.class);
            page = new PageImpl<>((List<Object>) data.get(entityName));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public Page<Object> getPage() {
        return page;
    }
}
