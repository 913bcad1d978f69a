// Stand-in for the host platform: an HR import run has ended.
package kd.hr.impt.common.plugin;

import kd.hr.hies.common.dto.AbstractEventArgs;

public class AfterImportCompleteArgs extends AbstractEventArgs {
}
