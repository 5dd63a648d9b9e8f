/*
 * Adds local installation state to a section's descriptor; each field starts as null.
 */
package issf.issfnews.android.model.vo;

public class SectionInstallationDescriptor extends SectionDescriptor {
    public Boolean isInstalled = null;
    public Integer installedVersion = null;
    public String localStorageId = null;
}
