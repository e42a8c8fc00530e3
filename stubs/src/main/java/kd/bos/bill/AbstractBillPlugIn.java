// Stand-in for the host platform's bill plug-in base (kd.bos); not the platform's code.
package kd.bos.bill;

import kd.bos.form.plugin.AbstractFormPlugin;

public class AbstractBillPlugIn extends AbstractFormPlugin {
}
