// Stand-in for the host platform: the control of a multi-select basedata field.
package kd.bos.form.field;

public class MulBasedataEdit extends BasedataEdit {
}
