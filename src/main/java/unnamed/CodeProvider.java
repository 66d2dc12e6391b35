/*
 * Declares the interface a code provider offers: its bookmark store, a platform id and a default
 * keyword.
 */
package unnamed;

public interface CodeProvider extends AppHost {
    
    BookmarkManager getStore();
    
    int getPlatformId();
    
    String getDefaultKeyword();
    
}
