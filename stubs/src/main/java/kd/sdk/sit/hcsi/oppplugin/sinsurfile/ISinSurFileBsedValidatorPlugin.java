// Stand-in for the host platform's extension SDK: extension point that may switch off the check of
// an insurance file's effective date.
package kd.sdk.sit.hcsi.oppplugin.sinsurfile;

public interface ISinSurFileBsedValidatorPlugin {
    boolean isNotValidator();
}
