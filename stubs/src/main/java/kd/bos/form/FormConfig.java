// Stand-in for the host platform: the registered configuration of a form (its model type, e.g. "list").
package kd.bos.form;

public class FormConfig {
    private final String modelType;

    public FormConfig(String modelType) {
        this.modelType = modelType;
    }

    public String getModelType() {
        return modelType;
    }
}
