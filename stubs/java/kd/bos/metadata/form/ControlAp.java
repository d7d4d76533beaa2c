package kd.bos.metadata.form;

/**
 * Stand-in for the host platform: an item of a form: a "field", a "button" or a "label".
 */
public class ControlAp {

    private final String key;

    private final String name;

    private final String type;

    public ControlAp(String key, String name, String type) {
        this.key = key;
        this.name = name;
        this.type = type;
    }

    public String getKey() {
        return key;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }
}
