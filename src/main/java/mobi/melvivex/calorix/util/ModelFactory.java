/*
 * Builds a CalorixWebApi by passing the key, secret and params straight to its constructor.
 */
package mobi.melvivex.calorix.util;

public class ModelFactory {
	
	public static CalorixWebApi create(String appKey, String appSecret, String params){
		return new CalorixWebApi(appKey, appSecret, params);
	}

}
