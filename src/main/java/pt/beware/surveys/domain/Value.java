/*
 * Maps one stored answer value to the Value table through ORMLite annotations. Each row keeps a
 * general text value, separate string, integer and boolean answer slots, and a foreign link to its
 * Answer. The save, update, delete and refresh methods pass the object to the shared Data
 * instance, so persistence goes through that singleton and not through the entity.
 */
package pt.beware.surveys.domain;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import pt.beware.surveys.data.Data;
import pt.beware.surveys.utils.Utils;

@DatabaseTable(tableName = "Value")
public class Value {
    public enum VALUE_TYPE {
        INT,
        STRING,
        BOOL
    }

    /**
     * Column names for queries; they match the field names valueId and value.
     */
    public static final String ID = "valueId";
    public static final String VALUE = "value";

    @DatabaseField(generatedId = true)
    private int valueId;

    @DatabaseField
    private String value = "";

    @DatabaseField
    private String stringAnswer;

    @DatabaseField
    private int intValue;

    @DatabaseField
    private boolean boolAnswer;

    /**
     * foreignAutoRefresh makes ORMLite load the whole linked Answer when this row is read, not
     * just its id.
     */
    @DatabaseField(foreign = true, foreignAutoRefresh = true)
    private Answer answer;

    /**
     * Marks every answer slot as unfilled: an empty string, false, and -1 for the integer. Rows
     * read back from the table overwrite these with their column values.
     */
    public Value() {
        setStringAnswer("");
        setBoolAnswer(false);
        setIntValue(-1);
    }

    public void setId(int id) {
        valueId = id;
    }

    public int getId() {
        return valueId;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public void setAnswer(Answer answer) {
        this.answer = answer;
    }

    public Answer getAnswer() {
        return answer;
    }

    public void setStringAnswer(String stringAnswer) {
        this.stringAnswer = stringAnswer;
    }

    public String getStringAnswer() {
        return stringAnswer;
    }

    public void setBoolAnswer(boolean boolAnswer) {
        this.boolAnswer = boolAnswer;
    }

    public boolean isBoolAnswer() {
        return boolAnswer;
    }

    public void save() {
        // create new value
        Data.getInstance().createValue(this);
    }

    public void update() {
        Data.getInstance().updateValue(this);

    }

    public void delete() {
        Data.getInstance().deleteValue(this);
    }

    public void print() {
        Utils.print("| | | | | | | | ID: " + getId());
        Utils.print("| | | | | | | | VALUE: " + getValue());
    }

    public void setIntValue(int intValue) {
        this.intValue = intValue;
    }

    public void refresh() {
        Data.getInstance().refreshValue(this);
    }

    public int getIntValue() {
        return intValue;
    }
}
