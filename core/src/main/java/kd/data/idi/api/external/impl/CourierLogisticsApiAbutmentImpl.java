/*
 * Looks up courier tracking data through an external routing API that needs an OAuth-style access
 * token. getUrlParam loads the endpoint, app key, secret, HTTP method and a name-to-value
 * parameter map from the enabled configuration. apiAction checks the inputs, takes the token from
 * a shared cache or requests a new one via getToken, and builds a sorted parameter map. It signs
 * that map with an MD5 over the secret-wrapped key/value string and posts it form-encoded. If a
 * cached token is rejected, the cache entry is deleted and the call repeats once with a new token.
 * parseResult then turns the response into a DynamicObject.
 */
package kd.data.idi.api.external.impl;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.data.idi.api.external.IExternalApiAbutment;
import kd.data.idi.data.IDICoreConstant;
import kd.data.idi.engine.CacheManager;
import kd.data.idi.engine.ParamFactory;
import kd.data.idi.engine.SchemaExecutorLogger;
import kd.data.idi.engine.courier.service.CourierLogisticParser;
import kd.data.idi.engine.courier.service.CourierParam;
import kd.data.idi.util.IDIEncryptUtils;
import kd.data.idi.util.IDIJSONUtils;

/**
 * 物流轨迹查询接口: /v7/open/api/routeQuery
 * 物流轨迹查询请求参数: app_key、access_token、data、timestamp、sign
 * 请求参数 data: kuaidi_com、kuaidi_num, 顺丰另需 mobile。
 */
public class CourierLogisticsApiAbutmentImpl implements IExternalApiAbutment<CourierParam, DynamicObject> {

	/** 顺丰公司编号 */
	private static final String COMPANYNUM_SF = "shunfeng";

	/** key_mobile */
	private static final String KEY_MOBILE = "mobile";

	/** 获取 api 参数 */
	@Override
	public UrlParam getUrlParam(String number, AbutmentParam additionalConfig) {
		UrlParam urlParam = new UrlParam();
		// Filled from the parameter sub-entries of the configuration. validate requires a
		// non-empty entry under "mobile", and getToken sends it.
		Map<String,String > map = new HashMap<>();
		String url = null;
		String app_key = null;
		String secret = null;
		String method = null;
		String key = IDIEncryptUtils.getKey();
		try (DataSet dataSet = QueryServiceHelper.queryDataSet("CourierLogisticsAbutmentImpl.getUrlParam", IDICoreConstant.APICONFIG_FORMID,
				"number,url,clientid,clientsecret,httpmethod,paramentryentity.paramname,paramentryentity.paramtype,clientsecret_encryted",
				new QFilter[] { new QFilter("number", "=", number), new QFilter("enable", "=", "1") }, null)) {
			if (dataSet != null) {
				for (Row row : dataSet) {
					url = row.getString("url");
					app_key = row.getString("clientid");
					String secretOld = row.getString("clientsecret");
					String secretEncryted = row.getString("clientsecret_encryted");
					if (StringUtils.isNotEmpty(secretEncryted)) {
						secret = IDIEncryptUtils.aesDecrypt(secretEncryted, key);
					} else {
						secret = secretOld;
					}
					method = row.getString("httpmethod");

					// The query yields one row per parameter sub-entry. The paramtype value is
					// stored under its paramname, and a repeated name keeps the last value read.
					String mobileName = row.getString("paramentryentity.paramname");
					String mobile = row.getString("paramentryentity.paramtype");
					map.put(mobileName,mobile);
				}
			}
		}
        urlParam.setUrl(url);
        urlParam.setCustomerKey(app_key);
        urlParam.setSecret(secret);
        urlParam.setRequestMethod(method);
        urlParam.setParamMap(map);
        return urlParam;
	}

	@Override
	public boolean validate(UrlParam urlParam, CourierParam courierParam) {
		String errorMesg = ResManager.loadKDString("缺少API配置，请联系管理员维护。","APIConfig_0", "data-idi-core");
		if (urlParam == null) {
			SchemaExecutorLogger.error("CourierLogisticsAbutmentImpl-UrlParam is null");
			throw new KDBizException(errorMesg);
		}

		if (StringUtils.isEmpty(urlParam.getUrl())) {
			SchemaExecutorLogger.error("CourierLogisticsAbutmentImpl-UrlParam.url is null");
			throw new KDBizException(errorMesg);
		}

		if (StringUtils.isEmpty(urlParam.getCustomerKey())) {
			SchemaExecutorLogger.error("CourierLogisticsAbutmentImpl-UrlParam.client_id is null");
			throw new KDBizException(errorMesg);
		}

		if (StringUtils.isEmpty(urlParam.getSecret())) {
			SchemaExecutorLogger.error("CourierLogisticsAbutmentImpl-UrlParam.client_secret is null");
			throw new KDBizException(errorMesg);
		}

		Map<String, String> paramMap = urlParam.getParamMap();

		if (paramMap == null || paramMap.isEmpty()) {
			SchemaExecutorLogger.error("CourierLogisticsAbutmentImpl-UrlParam.paramMap is null");
			throw new KDBizException(errorMesg);
		}

		if (StringUtils.isEmpty(paramMap.get(KEY_MOBILE))) {
			SchemaExecutorLogger.error("CourierLogisticsAbutmentImpl-UrlParam.paramMap.mobile is null");
			throw new KDBizException(errorMesg);
		}

		if (courierParam == null) {
			SchemaExecutorLogger.error("CourierLogisticsAbutmentImpl-courierParam is null");
			throw new KDBizException(errorMesg);
		}

		if (StringUtils.isEmpty(courierParam.getCompanyNum())) {
			SchemaExecutorLogger.error("CourierLogisticsAbutmentImpl-CourierParam.companyNum is null");
			throw new KDBizException(errorMesg);
		}

		if (StringUtils.isEmpty(courierParam.getOrder())) {
			SchemaExecutorLogger.error("CourierLogisticsAbutmentImpl-CourierParam.order is null");
			throw new KDBizException(errorMesg);
		}

		// A mobile number is required only when the company number equals "shunfeng"; for other
		// companies it may be empty.
		if ((COMPANYNUM_SF).equals(courierParam.getCompanyNum()) && StringUtils.isEmpty(courierParam.getMobile())) {
			SchemaExecutorLogger.error("CourierLogisticsAbutmentImpl-CourierParam.mobile is null");
			throw new KDBizException(errorMesg);
		}


		return true;
	}

	@Override
	public String tokenService() {
		return "/open/oauth/token";
	}

	/** 获取token,缓存固定api-token凭证 */
	@Override
	public String getToken(UrlParam urlParam) {
		// A TreeMap keeps keys in ascending order: client_id, client_secret, grant_type, mobile,
		// timestamp. buildSign relies on that order and can use this map without copying it.
		Map<String, Object> requestParam = new TreeMap<>();
        requestParam.put("client_id",urlParam.getCustomerKey());
        requestParam.put("client_secret",urlParam.getSecret());
        requestParam.put("timestamp",String.valueOf(System.currentTimeMillis()));
        requestParam.put("grant_type","client_credentials");
		// Read from the configured parameter map, not from the courier request.
		requestParam.put(KEY_MOBILE,urlParam.getParamMap().get(KEY_MOBILE));

		// The signature is computed before "sign" is added, so it covers only the five fields
		// above.
		String sign = buildSign(urlParam.getSecret(),requestParam);
		SchemaExecutorLogger.info("getToken, sign=" + sign);
		requestParam.put("sign",sign);
		String paramStr = processParam(requestParam);

		String url = urlParam.getUrl() + tokenService();
		SchemaExecutorLogger.info("getToken, url=" + url);

		int timeOut = ParamFactory.getTimeOut();
		String number = "data-idi-kuaidi100token";
		importAPI(number);  // 导入API
		// Goes through importAPI and iscInvoke under the token API number
		// "data-idi-kuaidi100token", posting the form string to the base URL plus tokenService().
		// createHeader ignores its arguments, so passing null here is harmless.
		String content = iscInvoke(number,paramStr, url, timeOut,createHeader(urlParam,null));

		if (StringUtils.isNotEmpty(content)) {
			// 获取到的access_token按expires_in秒存入缓存
			Map<String, Object> contentJson = (Map<String, Object>) IDIJSONUtils.cast(content, Map.class);
			Object accessToken = contentJson.get("access_token");
			String token = accessToken == null ? null : String.valueOf(accessToken);
			if (StringUtils.isNotEmpty(token)) {
				// A missing expires_in becomes the string "null", and Integer.parseInt then throws
				// NumberFormatException. When present, the token is cached for that many seconds.
				String expiresSecond = String.valueOf(contentJson.get("expires_in"));
				String cacheKey = buildCacheKey(null);
				CacheManager.put(IDICoreConstant.CACHE_TYPE_TOKEN, cacheKey, token, Integer.parseInt(expiresSecond));
				SchemaExecutorLogger.info(String.format(ResManager.loadKDString("把token存入缓存, cacheKey:%s ","IDIInvoicePiaoZoneHelper_5", "data-idi-core"), CacheManager.makeCacheKey(IDICoreConstant.CACHE_TYPE_TOKEN, cacheKey)));
				return token;
			}
		}

		// Reached when the response is empty or has no access_token.
		throw new KDBizException(ResManager.loadKDString("获取token失败，检查API参数是否正确","CourierLogisticsHelper_0", "data-idi-core"));
	}

	/**
	 * 参数按key升序拼接, 首尾拼接clientSecret, MD5加密后转大写
	 */
	private String buildSign(String clientSecret, Map<String, Object> requestParam) {
		// Non-TreeMap input is copied into a TreeMap so the signed string is always in ascending
		// key order.
		Map<String, Object> paramsMap = null;
		if (requestParam instanceof TreeMap) {
			paramsMap = requestParam;
		} else {
			paramsMap = new TreeMap<>();
			paramsMap.putAll(requestParam);
		}
		// The secret wraps the concatenated keys and values with no separators. For secret "S" and
		// params {a=1, b=2}, the string is "Sa1b2S", and its MD5 is returned in upper case.
		StringBuilder strBuffer = new StringBuilder(clientSecret);
		Set<Map.Entry<String,Object>> entrySet = paramsMap.entrySet();
		for (Map.Entry<String,Object> entry : entrySet) {
			strBuffer.append(entry.getKey()).append(entry.getValue());
		}
		strBuffer.append(clientSecret);
		return encode(strBuffer.toString());
	}

	public String processParam(Map<String,Object> requestParam){
		StringBuilder sb = new StringBuilder();
		try {
			for(Map.Entry<String, Object> entry : requestParam.entrySet()){
				String paramName = URLEncoder.encode(entry.getKey(),"UTF-8");
				String paramValue = URLEncoder.encode(String.valueOf(entry.getValue()),"UTF-8");
				sb.append(paramName).append('=').append(paramValue).append('&');
			}
		} catch (UnsupportedEncodingException e) {
			SchemaExecutorLogger.error("processParam error ",e);
			throw new KDBizException(e, new ErrorCode("",""), "processParam error ");
		}
		// Drops the trailing '&'. An empty map would give substring(0, -1), which throws, but both
		// callers pass several entries.
		return sb.substring(0,sb.length()-1);
	}

	public String encode(String s) {
		// Upper-casing uses Locale.ENGLISH so the hex digits convert the same way whatever the
		// default locale. A null digest passes through unchanged.
		String encryptStr = IDIEncryptUtils.getMD5(s);
		if (encryptStr != null) {
			encryptStr = encryptStr.toUpperCase(Locale.ENGLISH);
		}
		return encryptStr;
	}

	@Override
	public String getTokenFromCache(String cacheKey) {
		// 从缓存获取 access_token
		String cacheToken = CacheManager.get(IDICoreConstant.CACHE_TYPE_TOKEN, cacheKey);
		// Only logs on a miss; the null or empty value is returned so apiAction knows to fetch a
		// new token.
		if (!StringUtils.isNotEmpty(cacheToken)) {
			SchemaExecutorLogger.info("tokenStr is empty");
		}
		return cacheToken;
	}

	@Override
	public String buildCacheKey(String fixKey) {
		// 缓存键固定, 不区分客户
		return "kuaidi";
	}

	@Override
	public String apiService() {
		return "/v7/open/api/routeQuery";
	}

	@Override
	public String apiAction(UrlParam urlParam, CourierParam courierParam) {
		validate(urlParam, courierParam);
		// buildCacheKey ignores its argument and always returns "kuaidi", so every app key shares
		// one cached token.
		String cacheKey = buildCacheKey(urlParam.getCustomerKey());
		String token = getTokenFromCache(cacheKey);
		boolean hasGetTokenFromInterface = false;
		// The flag records that the token is fresh, which stops the expired-token retry below from
		// repeating.
		if (StringUtils.isEmpty(token)) {
			token = getToken(urlParam);
			hasGetTokenFromInterface = true;
		}

		// 请求查询物流信息url
		Map<String, Object> requestParam = new TreeMap<>();
        requestParam.put("app_key",urlParam.getCustomerKey());
        requestParam.put("access_token", token);
        requestParam.put("timestamp",String.valueOf(System.currentTimeMillis()));

        // The tracking fields are placed into a single JSON string under "data" rather than sent
        // as separate form fields.
        Map<String, Object> josn = new HashMap<>();
        String company = courierParam.getCompanyNum();
        josn.put("kuaidi_com",company);
        josn.put("kuaidi_num",courierParam.getOrder());

		if (COMPANYNUM_SF.equals(company)) {
			josn.put(KEY_MOBILE,courierParam.getMobile());
		}
        requestParam.put("data", IDIJSONUtils.toJsonString(josn));

		// Signed over app_key, access_token, timestamp and the JSON data string. The sign key is
		// added only afterwards.
		String sign = buildSign(urlParam.getSecret(), requestParam);
		SchemaExecutorLogger.info("queryKuaidi, sign=" + sign);
        requestParam.put("sign",sign);
		String paramStr = processParam(requestParam);

		String url = urlParam.getUrl() + apiService();
		SchemaExecutorLogger.info("queryKuaidi, url=" + url);

		int timeOut = ParamFactory.getTimeOut();
		String number = "data-idi-kuaidi100";
		importAPI(number);  // 导入API
		// Uses the API number "data-idi-kuaidi100" and posts to the base URL plus apiService().
		String content = iscInvoke(number,paramStr, url, timeOut,createHeader(urlParam,courierParam));
		SchemaExecutorLogger.info("queryKuaidi, content=" + content);

		// result返回40018说明access_token过期, 再重新获取token,再调一次
		if (!hasGetTokenFromInterface && StringUtils.isNotEmpty(content) && content.contains("40018")) {
			CacheManager.del(IDICoreConstant.CACHE_TYPE_TOKEN, cacheKey);
			return apiAction(urlParam, courierParam);
		}
		SchemaExecutorLogger.info(String.format(ResManager.loadKDString("result:%s","IDIInvoicePiaoZoneHelper_9", "data-idi-core"), content));
		return content;
	}

	@Override
	public DynamicObject parseResult(String content, CourierParam courierParam) {
		// When the parser returns null, parseError builds the result from the raw content and
		// request instead. Otherwise the company name from the request is added to the parsed
		// object.
		DynamicObject result = CourierLogisticParser.parse(content);
		if (result == null) {
			return CourierLogisticParser.parseError(content, courierParam);
		}
		result.set("kuadicomname",courierParam.getComapnyName());
		return result;
	}

	/** 物流查询对象报文头 */
	@Override
	public Map<String,Object> createHeader(UrlParam urlParam,CourierParam courierParam) {
		Map<String,Object> headerMap = new HashMap<>();
		// processParam percent-encodes every key and value, so the body is plain ASCII whatever
		// charset is declared here.
		headerMap.put("Content-Type","application/x-www-form-urlencoded;charset=ISO-8859-1");
        return headerMap;
	}

}
