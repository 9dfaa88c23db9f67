package pt.beware.surveys.domain;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import pt.beware.surveys.data.Data;

/**
 * A filled-in survey send URL waiting to be sent; it stays stored until the server accepts it,
 * so answers given offline go out on a later run.
 */
@DatabaseTable(tableName = "UrlResponse")
public class UrlResponse {

    /**
     * ORMLite fills this in when the row is created; an object that was never saved keeps 0.
     */
    @DatabaseField(generatedId = true)
    private int id;

    @DatabaseField
    private String url;

    /**
     * Used by ORMLite.
     */
    public UrlResponse() {
    }

    public UrlResponse(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    public void save() {
        Data.getInstance().createURLResponse(this);
    }

    public void delete() {
        Data.getInstance().deleteURLResponse(this);
    }
}
