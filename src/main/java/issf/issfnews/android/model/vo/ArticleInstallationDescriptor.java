/*
 * Adds local installation state to an article's descriptor; each field starts as null.
 */
package issf.issfnews.android.model.vo;

public class ArticleInstallationDescriptor extends ArticleDescriptor {
    public Boolean isInstalled = null;
    public Integer installedVersion = null;
    public String localStorageId = null;
}
