/*
 * Builds each library operation from its arguments and sets a caller-supplied id where the method
 * takes one. It then fills the operation's injected fields from the application graph and calls
 * postConstruct. The graph reaches the factory only by field injection, so the factory must come
 * from the graph before any create method runs. Operations that receive a folio or section through
 * a setter get it only after postConstruct. The rest get their inputs through their constructors.
 */
package issf.issfnews.android.library.operation;

import dagger.ObjectGraph;

import issf.issfnews.android.library.model.LibraryModel;
import issf.issfnews.android.model.Article;
import issf.issfnews.android.model.Folio;
import issf.issfnews.android.model.FolioPart;
import issf.issfnews.android.model.Orientation;
import issf.issfnews.android.model.Section;
import issf.issfnews.android.purchasing.PurchasingActivity;
import issf.issfnews.android.purchasing.PurchasingService;
import issf.issfnews.android.purchasing.Receipt;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Factory for library operations. Every created operation is injected
 * through the application graph and post-constructed before it is returned.
 */

@Singleton
public class OperationFactory {

	/**
	 * Filled by the injection adapter, not by the constructor. Every create method dereferences
	 * it, so a factory built with plain new fails on its first create call.
	 */
	@Inject
	ObjectGraph _applicationGraph;
	
	
	/**
	 * Lets the graph create the singleton itself. Nothing happens here; the graph field arrives
	 * afterwards through member injection.
	 */
	@Inject
	public OperationFactory(){
		
	}
	
	/**
	 * The id is set before injection and postConstruct, so both steps already see it. A null id
	 * simply stays null at this point.
	 */
	public LibraryUpdate createUpdate(String updateId, LibraryModel model){
		LibraryUpdate libraryUpdate = new LibraryUpdate(model);
		libraryUpdate.setId(updateId);
		
		_applicationGraph.inject(libraryUpdate);
		libraryUpdate.postConstruct();
		
		return libraryUpdate;
	}
	
	public GetFolioInfo createGetFolioInfo(String operationId, String folioId, LibraryModel model){
		GetFolioInfo getFolioInfo = new GetFolioInfo(model, folioId);
		getFolioInfo.setId(operationId);
		
		_applicationGraph.inject(getFolioInfo);
		getFolioInfo.postConstruct();
		
		return getFolioInfo;
	}
	
	/**
	 * Passes a null id. OperationManager.registerOperation generates an id for any operation
	 * registered without one.
	 */
	public LibraryUpdate createUpdate(LibraryModel model){
		return createUpdate(null,model);
	}
	
	
	public SignIn createSignIn(String signInId, String url, String username, String password){
		
		SignIn signIn = new SignIn(url,username,password);
		signIn.setId(signInId);
		
		_applicationGraph.inject(signIn);
		signIn.postConstruct();
		
		return signIn;
	}
	
	public SignIn createSignIn(String url, String username, String password){
		return createSignIn(null,url,username,password);
	}
	
	public SignOut createSignOut(String signOutId){
		
		SignOut signOut = new SignOut();
		signOut.setId(signOutId);
		
		_applicationGraph.inject(signOut);
		signOut.postConstruct();
		
		return signOut;
	}
	
	public SignOut createSignOut(){
		return createSignOut(null);
	}
	
	/**
	 * No setId call here, so a subscribe operation never gets a caller-chosen id from this
	 * factory.
	 */
	public Subscribe createSubscribe(LibraryModel libraryModel, String sku, PurchasingService.PurchaseResponse purchaseResponse){
		
		Subscribe subscribe = new Subscribe(libraryModel,sku,purchaseResponse);
		
		_applicationGraph.inject(subscribe);
		subscribe.postConstruct();
		
		return subscribe;
	}
	
	
	/**
	 * The folio is applied only after postConstruct, so code run in postConstruct cannot see the
	 * folio from this call. FolioUpdate and FolioArchive follow the same order.
	 */
	public FolioDownload createFolioDownload(String operationId, Folio folio){
		
		FolioDownload download = new FolioDownload();
		download.setId(operationId);
		
		_applicationGraph.inject(download);
		download.postConstruct();
		
		download.setFolio(folio);
		
		return download;
		
	}
	
	public FolioDownload createFolioDownload(Folio folio){
		return createFolioDownload(null,folio);
	}
	
	public FolioUpdate createFolioUpdate(Folio folio){
		return createFolioUpdate(null,folio);
	}
	
	public FolioUpdate createFolioUpdate(String id, Folio folio){
		FolioUpdate update = new FolioUpdate();
		update.setId(id);
		
		_applicationGraph.inject(update);
		update.postConstruct();
		
		update.setFolio(folio);
		
		return update;
	}
	
	public FolioPurchase createFolioPurchase(Folio folio, PurchasingActivity purchasingActivity){
		
		return createFolioPurchase(null,folio,purchasingActivity);
		
	}
	
	public FolioPurchase createFolioPurchase(String folioPurchaseId, Folio folio, PurchasingActivity purchasingActivity){
		
		FolioPurchase folioPurchase = new FolioPurchase(folio,purchasingActivity);
		folioPurchase.setId(folioPurchaseId);
		
		_applicationGraph.inject(folioPurchase);
		folioPurchase.postConstruct();
		
		return folioPurchase;
	}
	
	
	public RegisterReceipt createRegisterReceipt(
			Folio folio, Receipt receipt){
		
		// Like Subscribe, this operation gets no id from the factory. The folio and receipt go to
		// the constructor, so they are present during injection and postConstruct.
		RegisterReceipt reg = new RegisterReceipt(folio, receipt);
		
		_applicationGraph.inject(reg);
		reg.postConstruct();
		
		return reg;
	}
	
	public FolioArchive createFolioArchive(Folio folio){
		return createFolioArchive(null,folio);
	}
	
	public FolioArchive createFolioArchive(String folioArchiveId, Folio folio){
		FolioArchive folioArchive = new FolioArchive();
		folioArchive.setId(folioArchiveId);
		
		_applicationGraph.inject(folioArchive);
		folioArchive.postConstruct();
		
		folioArchive.setFolio(folio);
		
		return folioArchive;
		
		
	}
	
	public LoadPreview createLoadPreview(String operationId, Folio folio, Orientation orientation, int screenWidth, int screenHeight){
		
		LoadPreview operation = new LoadPreview(folio, orientation, screenWidth, screenHeight);
		operation.setId(operationId);
		
		_applicationGraph.inject(operation);
		operation.postConstruct();
		
		return operation;
		
	}
	
	public ViewFolio createViewFolio(String viewFolioOperationId, Folio folio){
		ViewFolio operation = new ViewFolio(folio);
		operation.setId(viewFolioOperationId);
		
		_applicationGraph.inject(operation);
		operation.postConstruct();
		
		return operation;
	}
	
	/**
	 * Section operations take no id. Like the folio download, they receive the section only after
	 * postConstruct has run.
	 */
	public SectionDownload createSectionDownload(Section section) {
		
		SectionDownload download = new SectionDownload();
		
		_applicationGraph.inject(download);
		download.postConstruct();
		
		download.setSection(section);
		
		return download;		
		
	}

	public SectionUpdate createSectionUpdate(Section section) {
		
		SectionUpdate update = new SectionUpdate();
		
		_applicationGraph.inject(update);
		update.postConstruct();
		
		update.setSection(section);
		
		return update;		
		
	}
	
	
	/**
	 * The part, and the folio and article given to the parse creators below, go through
	 * constructors. They are therefore present before injection, and none of these operations gets
	 * an id here.
	 */
	public PartDownload createPartDownload(FolioPart<?> part) {
		
		PartDownload download = new PartDownload(part);
		
		_applicationGraph.inject(download);
		download.postConstruct();
		
		return download;		

	}
	
	public FolioParse createFolioParse(Folio folio, int legacyContent) {
		
		FolioParse parse = new FolioParse(folio, legacyContent);
		
		_applicationGraph.inject(parse);
		parse.postConstruct();
		
		return parse;		
	
	}

	public ArticleParse createArticleParse(Article article, boolean parseComments) {
		
		ArticleParse parse = new ArticleParse(article, parseComments);
		
		_applicationGraph.inject(parse);
		parse.postConstruct();
		
		return parse;		

	}

}
