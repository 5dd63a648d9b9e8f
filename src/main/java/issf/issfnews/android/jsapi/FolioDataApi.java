/*
 * Answers JavaScript questions about the folio open in the viewer. getInitJson sends article
 * totals up front, and call dispatches a method name to handlers that read the current folio from
 * FolioViewModel and page counts and layout from FolioViewUtils. Each reply passes through
 * sendSuccessUpdate or sendErrorUpdate, which add a status and the caller's callbackId and wrap
 * everything under an "update" key before sendUpdate delivers it.
 */
package issf.issfnews.android.jsapi;

import issf.issfnews.android.debug.log.DpsLog;
import issf.issfnews.android.debug.log.DpsLogCategory;
import issf.issfnews.android.foliomodel.LayoutType;
import issf.issfnews.android.folioview.controller.FolioViewUtils;
import issf.issfnews.android.folioview.model.FolioViewModel;
import issf.issfnews.android.model.Article;
import issf.issfnews.android.model.Folio;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.json.JSONException;
import org.json.JSONObject;

@Singleton
public class FolioDataApi extends JsApiService {

    private FolioViewModel _folioViewModel;
    private FolioViewUtils _folioViewUtils;

    @Inject
    FolioDataApi(FolioViewModel folioViewModel, FolioViewUtils folioViewUtils) {
        _folioViewModel = folioViewModel;
        _folioViewUtils = folioViewUtils;
    }

    @Override
    public String getName() {
        return "folioDataService";
    }

    @Override
    protected JSONObject getInitJson() {
        JSONObject initJson = null;

        try {
            initJson = new JSONObject();
            JSONObject update = new JSONObject();
            // With no current folio the init payload still carries an empty update object, e.g.
            // {"path":"folioDataService","update":{}}.
            initJson.put("path", getName());

            Folio folio = _folioViewModel.getCurrentFolio();
            if (folio != null) {
                update.put("totalArticlesInFolio", folio.getArticles().size());
                update.put("totalArticlesInSection", folio.getArticles().size());  // until we support sections, just say the section has all articles
            }

            initJson.put("update", update);

        } catch (JSONException e) {
            DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
            initJson = null;
        }

        return initJson;
    }

    @Override
    protected void call(JsApiAction action) {
        try {
            String method = action.data.getString("method");
            // optInt returns 0 when callbackId is missing, so such replies carry callbackId 0.
            int callbackId = action.data.optInt("callbackId");

            Folio folio = _folioViewModel.getCurrentFolio();
            // With no current folio no reply is sent at all, so the page's callback for that
            // request is never answered.
            if (folio != null) {
                if (method.equals("getTotalArticlesInSection")) {
                    JSONObject update = new JSONObject();
                    update.put("totalArticlesInSection", folio.getArticles().size());
                    sendSuccessUpdate(update, callbackId);

                } else if (method.equals("getArticleMetaData")) {
                    sendArticleMetadata(folio, action.data.optInt("relativeIndex"), callbackId);

                } else if (method.equals("getArticlePosition")) {
                    sendCurrentArticlePosition(folio, callbackId);

                } else {
                    // Unknown methods are only logged with their name; no error reply goes back to
                    // the page.
                    DpsLog.w(
                            DpsLogCategory.JS_BRIDGE,
                            "Warning: the method received from javascript is not supported by native viewer: %s",
                            method
                    );
                }
            }
        } catch (JSONException e) {
            DpsLog.w(DpsLogCategory.JS_BRIDGE, e, "Method not found on call action");
        }
    }

    private void sendCurrentArticlePosition(Folio folio, int callbackId) throws JSONException {
        JSONObject update = new JSONObject();

        int focusIndex = folio.getScrollPosition().getFocusIndex();
        Article currentArticle = folio.getArticles().get(focusIndex);  // if we support sections, think about how to get article from indexes

        update.put("currentIndexInFolio", focusIndex);
        update.put("currentIndexInSection", focusIndex);  // if we support sections, think about how to get article from indexes
        // The page number is the focus index of the article's own scroll position, and the page
        // total comes from FolioViewUtils for that article.
        update.put("currentPageNumber", currentArticle.getScrollPosition().getFocusIndex());
        update.put("totalPageCount", _folioViewUtils.getCurrentArticleNumberOfPages(currentArticle));

        sendSuccessUpdate(update, callbackId);
    }

    private void sendArticleMetadata(Folio folio, int relativeIndex, int callbackId) throws JSONException {
        int focusIndex = folio.getScrollPosition().getFocusIndex();
        // relativeIndex counts in reading direction, so right-bound folios step backwards through
        // the list. With focus 3 and relativeIndex 1, index 2 is read for right binding and index
        // 4 otherwise.
        int indexToCheck = folio.isRightBinding()
                ? focusIndex - relativeIndex
                : focusIndex + relativeIndex;

        // An index outside the article list answers with NO_VALID_DATA, and an article whose
        // manifest is not loaded answers with ARTICLE_NOT_DOWNLOADED.
        if (indexToCheck >= 0 && indexToCheck < folio.getArticles().size()) {
            Article rootArticle = folio.getArticles().get(indexToCheck);
            if (rootArticle.isArticleManifestLoaded()) {
                JSONObject update = new JSONObject();
                update.put("title", rootArticle.getTitle());
                update.put("description", rootArticle.getDescription());
                update.put("author", rootArticle.getAuthor());
                update.put("kicker", rootArticle.getKicker());
                update.put("articleTOCPreviewURL", rootArticle.getTocThumbnail());
                update.put("isHorizontalSwipeOnly", _folioViewUtils.getCurrentArticleLayoutPolicy(rootArticle) == LayoutType.HORIZONTAL);
                update.put("hasFreePreview", false);

                sendSuccessUpdate(update, callbackId);

            } else {
                sendErrorUpdate(callbackId, FolioDataError.ARTICLE_NOT_DOWNLOADED);
            }

        } else {
            sendErrorUpdate(callbackId, FolioDataError.NO_VALID_DATA);
        }
    }

    private void sendSuccessUpdate(JSONObject update, int callbackId) throws JSONException {
        JSONObject updateWrapper = new JSONObject();
        // Status and callbackId are written into the caller's own object, which is then wrapped,
        // e.g. {"update":{"totalArticlesInSection":12,"status":1,"callbackId":4}}.
        update.put("status", 1);
        update.put("callbackId", callbackId);
        updateWrapper.put("update", update);
        sendUpdate(updateWrapper);
    }

    private void sendErrorUpdate(int callbackId, FolioDataError errorEnum) throws JSONException {
        JSONObject update = new JSONObject();
        JSONObject updateWrapper = new JSONObject();
        update.put("status", 0);
        update.put("callbackId", callbackId);
        // The error code is the enum ordinal, so NO_VALID_DATA is 0 and ARTICLE_NOT_DOWNLOADED is
        // 1; reordering the constants changes the codes JavaScript receives.
        update.put("errorCode", errorEnum.ordinal());
        update.put("errorMessage", errorEnum.toString());
        updateWrapper.put("update", update);
        sendUpdate(updateWrapper);
    }

    /**
     * Each constant carries the text sent as errorMessage, which toString returns instead of the
     * constant name.
     */
    private enum FolioDataError {
        NO_VALID_DATA("Relative index value is not in range"),
        ARTICLE_NOT_DOWNLOADED("Requested Article is not downloaded");

        String _errorMessage;

        FolioDataError(String errorMessage) {
            _errorMessage = errorMessage;
        }

        @Override
        public String toString() {
            return _errorMessage;
        }
    }
}
