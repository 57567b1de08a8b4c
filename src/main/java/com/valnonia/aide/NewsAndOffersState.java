/*
 * Caches downloaded news and offers together with flags recording whether each download has
 * happened. The flags start false and the lists start null, and each flag is set independently of
 * its list.
 */
package com.valnonia.aide;

import com.valnonia.aide.types.NewsData;
import com.valnonia.aide.types.OfferData;

import java.util.List;

public class NewsAndOffersState {
	private boolean downloadedNews;

	private boolean downloadedOffers;

	/**
	 * Null until setNewsList runs; that setter does not update the downloadedNews flag.
	 */
	private List<NewsData> newsList;

	private List<OfferData> offersList;

	public boolean isDownloadedNews() {
		return this.downloadedNews;
	}

	public boolean isDownloadedOffers() {
		return this.downloadedOffers;
	}

	public void setDownloadedNews(boolean downloadedNews) {
		this.downloadedNews = downloadedNews;
	}

	public void setDownloadedOffers(boolean downloadedOffers) {
		this.downloadedOffers = downloadedOffers;
	}

	public List<NewsData> getNewsList() {
		return this.newsList;
	}

	public void setNewsList(List<NewsData> newsList) {
		this.newsList = newsList;
	}

	public List<OfferData> getOffersList() {
		return this.offersList;
	}

	public void setOffersList(List<OfferData> offersList) {
		this.offersList = offersList;
	}
}
