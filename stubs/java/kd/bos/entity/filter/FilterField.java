package kd.bos.entity.filter;

/**
 * Stand-in for the host platform: a field that a filter can name.
 */
public class FilterField {

    private final String fullFieldName;

    public FilterField(String fullFieldName) {
        this.fullFieldName = fullFieldName;
    }

    public String getFullFieldName() {
        return fullFieldName;
    }
}
