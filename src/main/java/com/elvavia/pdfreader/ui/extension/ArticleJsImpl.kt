/*
 * Bridges JavaScript callbacks from the article web view to the reader activity. It holds the
 * activity only through a weak reference, so every callback does nothing once the activity is
 * gone. Item clicks open ImageActivity with a model built from the JSON payload. Tip callbacks run
 * their helper inside runBlocking, then either pass the parsed ids to the reader delegate or set
 * tipTouch.
 */
package com.elvavia.pdfreader.ui.extension

import android.content.Intent
import android.webkit.JavascriptInterface
import com.elvavia.logger.Logger
import com.elvavia.pdfreader.R
import com.elvavia.pdfreader.core.provider.xml.DlyXmlDataProvider
import com.elvavia.pdfreader.core.viewmodel.ImageViewModel
import com.elvavia.pdfreader.ui.ImageActivity
import com.elvavia.pdfreader.ui.ReaderActivity
import com.elvavia.pdfreader.ui.delegate.JavascriptActionDelegate
import java.lang.ref.WeakReference
import kotlinx.coroutines.runBlocking
import org.json.JSONException
import org.json.JSONObject

class ArticleJsImpl(val weakActivity: WeakReference<ReaderActivity>) : JavascriptActionDelegate {
	override fun onActionClicked() {
		super.onActionClicked()
	}

	/**
	 * Set to true by both onTipShow and onTipHide and never reset in this class.
	 */
	var tipTouch: Boolean = false
	/**
	 * Read and toggled by ReaderActivity.updateTimeInterval to track whether a time-based
	 * highlight is running in the article.
	 */
	var jsHighlightIsActive = false
	override
	@JavascriptInterface
	fun onItemClicked(json: String): Unit {
		weakActivity.get()?.let {
			it.readerInterface.tapOnAction()
			// Nothing opens when the view model has no xmlProvider.
			it.readerViewModel.xmlProvider?.let { xmlProvider: DlyXmlDataProvider ->

				val model = ImageViewModel(xmlProvider, json)
				val intent = Intent(it, ImageActivity::class.java)
				intent.putExtra("viewModel", model)
				it.startActivity(intent)
				it.overridePendingTransition(R.anim.pdfreader_slide_in_up, R.anim.pdfreader_no_animation)
			}
		}
	}


	override
	@JavascriptInterface
	fun onLinkClicked(link: String?): Unit {
		super.onLinkClicked(link)
	}

	override
	@JavascriptInterface
	fun onTipActionClicked(json: String): Unit {
		weakActivity.get()?.let { activity ->
			runBlocking {
				tipAction(activity)
			}

			try {
				// Expects {"entityId": ..., "tip": ...}. Bad JSON or a missing key is only logged,
				// the delegate is not called, and tipAction has already run.
				val res = JSONObject(json)
				activity.readerDelegate?.get()?.let { delegate ->
					val entityId = res.getString("entityId")
					val tip = res.getString("tip")
					delegate.onTipClicked(entityId, tip)
				}
			} catch (e: JSONException) {
				Logger.log(3, "rxe onTipActionClicked parse error")
			}
		}
	}

	override
	@JavascriptInterface
	fun onTipHide(json: String): Unit {
		weakActivity.get()?.let {
			runBlocking {
				tipHide(it)
			}
			tipTouch = true
		}
	}

	override
	@JavascriptInterface
	fun onTipShow(json: String): Unit {
		weakActivity.get()?.let {
			runBlocking {
				tipShow(it)
			}
			tipTouch = true
		}
	}
}
