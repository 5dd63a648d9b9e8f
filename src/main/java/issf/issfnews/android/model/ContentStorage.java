package issf.issfnews.android.model;

import java.io.File;

/**
 * What a folio and its parts do alike with their stored state, beyond what ContentImpl offers.
 */
final class ContentStorage {

    private ContentStorage() {
    }

    /**
     * Deletes the content's files and its temp file and clears its root and volume, which leaves
     * it as before its download. The content is marked unpersisted but not persisted.
     */
    static void deleteFiles(ContentImpl<?> content) {
        File root = content.getRoot();
        if (root != null && root.exists()) {
            content._fileUtils.recursiveDelete(root, null);
        }

        content._writeLock.lock();
        try {
            if (content._tempFile != null) {
                if (content._tempFile.exists()) {
                    content._tempFile.delete();
                }
                content._tempFile = null;
            }
            content._root = null;
            content._volumeId = null;
            content._persisted.set(false);
        } finally {
            content._writeLock.unlock();
        }
    }
}
