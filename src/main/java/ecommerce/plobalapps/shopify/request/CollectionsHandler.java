/*
 * Fetches the store's custom collections over HTTP using the app's API key and token. It turns
 * each collection that has an image and a non-empty published_at into a promo banner cached in
 * CategoryCache. HttpRequest calls back into onSuccess or onFailure of this ResponseHandler.
 * onSuccess parses the body with the inner CollectionsParser before sending REQUEST_STATUS true,
 * so the receiver can read the banners from the cache when the reply arrives. The number of
 * banners stored is capped by a promo limit read from the app's shared preferences.
 */
package ecommerce.plobalapps.shopify.request;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.text.TextUtils;

import ecommerce.plobalapps.shopify.R;
import ecommerce.plobalapps.shopify.common.Utility;

import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import plobalapps.android.baselib.model.BannerModel;
import plobalapps.android.baselib.model.CategoryModel;
import plobalapps.android.baselib.model.ImageInfo;
import plobalapps.android.baselib.network.HttpRequest;
import plobalapps.android.baselib.network.ResponseHandler;
import plobalapps.android.baselib.utils.AppConfig;
import plobalapps.android.baselib.utils.CategoryCache;
import plobalapps.android.baselib.utils.DebugLog;
import plobalapps.android.baselib.utils.ErrorReportTask;

public class CollectionsHandler extends ResponseHandler {

	private int messageWhat;
	private Messenger replyTo = null;
	private Context context = null;
	private Utility utility;
	private boolean loaded=false;

	
	public CollectionsHandler(int messageWhat, Messenger replyTo,
			Context context) {
		this.messageWhat = messageWhat;
		this.replyTo = replyTo;
		this.context = context;
		utility = Utility.getInstance(context);
	}

	/**
	 * Only starts the request; the result comes back through onSuccess or onFailure.
	 */
	public void fetchCollections() {
		HttpRequest request = new HttpRequest(this);
		request.setCredentials(utility.getApp_api_key(),
				utility.getApp_token());
		// URL of the custom collections endpoint
		request.get(utility.getURL(6));
	}

	/**
	 * Sends REQUEST_STATUS false with no TAG and no error details; the cached banners are left as
	 * they were.
	 */
	@Override
	public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
		DebugLog.log("shopify", "Failed to get the custom collection");
		Message message;
		message = Message.obtain(null, messageWhat);
		Bundle bundle = new Bundle();
		bundle.putBoolean("REQUEST_STATUS",false);
		message.setData(bundle);
		try {
			replyTo.send(message);
		} catch (RemoteException e) {
			e.printStackTrace();
			new ErrorReportTask(context, e, AppConfig.settings.getApp_id(),
					"", CollectionsHandler.this.getClass().getSimpleName()).execute();
		}
	}

	@Override
	public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
		CollectionsParser sh;
		try {
			// Decoded with the platform default charset.
			String response = new String(responseBody);

			sh = new CollectionsParser(response);
			sh.parseCollections();
			Message message;
			message = Message.obtain(null, messageWhat);
			Bundle bundle = new Bundle();
			bundle.putBoolean("REQUEST_STATUS",true);
			message.setData(bundle);
			replyTo.send(message);
			
		} catch (Exception e) {
			e.printStackTrace();
			new ErrorReportTask(context, e, AppConfig.settings.getApp_id(),
					"", CollectionsHandler.this.getClass().getSimpleName()).execute();
		}
	}

	class CollectionsParser extends StringHolder {

		String json = null;

		CollectionsParser(String json) {
			super(json);
			this.json = json;
		}

		/**
		 * Builds BannerModel and CategoryModel pairs from the "custom_collections" array and
		 * always ends by storing a list, possibly empty, through CategoryCache.setPromoBanners.
		 */
		public void parseCollections() {
			ArrayList<BannerModel> promoCollections = new ArrayList<BannerModel>();
			CategoryCache.getInstance(context);
			JSONArray custom_collections = null;

			try {
				JSONObject json_object = new JSONObject(json);
				custom_collections = json_object.getJSONArray("custom_collections");
				
				for (int i = 0; i < custom_collections.length(); i++) {
					
					CategoryModel categoryModel = new CategoryModel();
					BannerModel promoCollection = new BannerModel();
					
					JSONObject c = custom_collections.getJSONObject(i);
					String handle = null;
					String body_html = null;
					String id = null;
					String published_at = null;
					String published_scope = null;
					String sort_order = null;
					String template_suffix = null;
					String title = null;
					String updated_at = null;
					
					// isNull is true for a missing key as well as a JSON null. Those cases become
					// empty strings for the fields that reach the models, so the models never
					// receive null for them.
					if(!c.isNull("body_html"))
						body_html = c.getString("body_html");
					else
						body_html = "";
					
					if(!c.isNull("handle"))
						handle = c.getString("handle");
					
					if(!c.isNull("id"))
						id = c.getString("id");
					else
						id = "";
					
					if(!c.isNull("published_at"))
						published_at = c.getString("published_at");
					else
						published_at = "";
					
					if(!c.isNull("published_scope"))
						published_scope = c.getString("published_scope");
					
					if(!c.isNull("sort_order"))
						sort_order = c.getString("sort_order");
					else
						sort_order = "";
					
					if(!c.isNull("template_suffix"))
						template_suffix = c.getString("template_suffix");
					
					if(!c.isNull("title"))
						title = c.getString("title");
					else
						title = "";
					
					if(!c.isNull("updated_at"))
						updated_at = c.getString("updated_at");
					else
						updated_at = "";
					
					// The per-item try makes a bad collection get reported and skipped while the
					// loop goes on with the next one.
					try {
						ImageInfo imageInfo = new ImageInfo();
						// Collections without an "image" key are dropped entirely, because the
						// models are filled and added only inside this branch. An "image" that is
						// JSON null makes getJSONObject throw, which is caught just below.
						if(c.has("image")){
							JSONObject image = c.getJSONObject("image");
							String created_at = "";
							String src = "";
							
							if(!image.isNull("created_at"))
								created_at = image.getString("created_at");
							else
								created_at = "";
							
							if(!image.isNull("src"))
								src = image.getString("src");
							else
								src = "";
							
							imageInfo.setCreated_at(created_at);
							imageInfo.setSrc(src);
							
							categoryModel.setImageInfo(imageInfo);
							
							promoCollection.setImageInfo(imageInfo);
							promoCollection.setType_of_banner(context.getString(R.string.category));
							promoCollection.setBanner_id(id);
							promoCollection.setParent_id(id);
							promoCollection.setBanner_name(title);
							promoCollection.setDescription(body_html);
							promoCollection.setIsAvailable(true);
							// Position is the index in the response array, not in the kept list,
							// so skipped entries leave gaps; if entry 0 has no image, the first
							// banner has position 1.
							promoCollection.setPosition(i);
							promoCollection.setPublished_at(published_at);
							promoCollection.setUpdated_at(updated_at);
							
							categoryModel.setCategory_id(id);
							categoryModel.setCategory_name(title);
							categoryModel.setDescription(body_html);
							categoryModel.setIsAvailable(true);
							categoryModel.setPosition(i);
							categoryModel.setPublished_at(published_at);
							categoryModel.setUpdated_at(updated_at);
							categoryModel.setSortOrder(sort_order);
							
							promoCollection.setCategoryModel(categoryModel);
							
							// A missing published_at, which became "" above, or the literal text
							// "null" keeps the collection out of the banners.
							if(!TextUtils.isEmpty(published_at) && !published_at.equalsIgnoreCase("null"))
							promoCollections.add(promoCollection);
							
						}
						
					} catch (Exception e) {
						e.printStackTrace();
						new ErrorReportTask(context, e, AppConfig.settings.getApp_id(),
								"", getClass().getSimpleName()).execute();
					}
					
				}
			} catch (JSONException e) {
				e.printStackTrace();
				new ErrorReportTask(context, e, AppConfig.settings.getApp_id(),
						"", getClass().getSimpleName()).execute();
			}
			if(promoCollections.size() > 0){
				// The default of -1, used when the preference is absent, means no cap.
				int promo_limit = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE).getInt(context.getString(R.string.tag_promo_limit), -1);
				int size = promoCollections.size();
				if(promo_limit == -1)
					CategoryCache.setPromoBanners(promoCollections);
				else if(size > promo_limit){
					ArrayList<BannerModel> promoCollectionsSublist = new ArrayList<BannerModel>();
					for(int i=0; i<promo_limit; i++){
						promoCollectionsSublist.add(i, promoCollections.get(i));
					}
					CategoryCache.setPromoBanners(promoCollectionsSublist);
				}
				else
					CategoryCache.setPromoBanners(promoCollections);
			}
			else
				CategoryCache.setPromoBanners(promoCollections);
		}
	}

}
