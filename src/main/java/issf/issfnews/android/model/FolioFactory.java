package issf.issfnews.android.model;

import dagger.ObjectGraph;

import issf.issfnews.android.model.vo.ArticleDescriptor;
import issf.issfnews.android.model.vo.FolioDescriptor;
import issf.issfnews.android.model.vo.SectionDescriptor;
import issf.issfnews.android.purchasing.Receipt;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class FolioFactory {

	@Inject
	ObjectGraph applicationGraph;

	@Inject
	public FolioFactory() {
	}

	/**
	 * Convenience method to handle construction of folios
	 * 
	 * @param folioInfo
	 *            Persistable information needed to construct the folio.
	 * @return Instantiated Folio object
	 */
	public Folio createFolio(FolioDescriptor folioInfo) {
		// Each factory method constructs, injects, then calls postConstruct. postConstruct must
		// come after inject so it can use the injected fields.
		Folio f = new Folio(folioInfo, this);
		applicationGraph.inject(f);
		f.postConstruct();
		return f;

	}

	/**
	 * Convenience method to construct articles
	 * 
	 * @param articleInfo
	 *            Persistable information needed to construct the article
	 * @param folio
	 *            Parent folio
	 * @return Instantiated Article object
	 */
	public Article createArticle(ArticleDescriptor articleInfo, Folio folio) {
		Article a = new Article(articleInfo, folio);
		applicationGraph.inject(a);
		a.postConstruct();
		return a;
	}

	public OtherFolioPart createOtherFolioPart(ArticleDescriptor info, Folio folio) {
		OtherFolioPart other = new OtherFolioPart(info, folio);
		applicationGraph.inject(other);
		other.postConstruct();
		return other;

	}

	/**
	 * Convenience method to construct section
	 * 
	 * @param sectionInfo
	 *            Persistable information need to construct the section
	 * @param folio
	 *            Parent folio
	 * @return Instantiated Section object
	 */
	public Section createSection(SectionDescriptor sectionInfo, Folio folio) {
		Section s = new Section(sectionInfo, folio);
		applicationGraph.inject(s);
		s.postConstruct();
		return s;
	}
	
	/**
	 * Convenience method to create subscription
	 * @param receipt Receipt used to create subscription
	 * @return The newly created subscription
	 */
	public Subscription createSubscription(Receipt receipt){
		// Unlike the folio parts, a subscription takes no parent or factory, only the receipt.
		Subscription subscription = new Subscription(receipt);
		applicationGraph.inject(subscription);
		subscription.postConstruct();
		return subscription;
	}
}
