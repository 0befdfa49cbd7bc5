/*
 * Calls an external company-information API. getUrlParam reads the endpoint URL, client id and
 * secret from the enabled API configuration record with the given number. apiAction checks those
 * values and the request, turns the CompanyParam into a JSON body, and signs each call with an
 * HMAC header. It then sends the request through importAPI and iscInvoke under a fixed API number.
 * The response is handed back unchanged, and this class has no token flow: its token and service
 * methods return null.
 */
package kd.data.idi.api.external.impl;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.data.idi.api.external.IExternalApiAbutment;
import kd.data.idi.data.IDICoreConstant;
import kd.data.idi.engine.ParamFactory;
import kd.data.idi.engine.SchemaExecutorLogger;
import kd.data.idi.util.IDIEncryptUtils;
import kd.data.idi.util.IDIJSONUtils;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.digest.HmacAlgorithms;
import org.apache.commons.codec.digest.HmacUtils;

public class CompanyApiAbutmentImpl implements IExternalApiAbutment<CompanyParam, String> {

	/** 获取 api 参数 */
	@Override
	public UrlParam getUrlParam(String number, AbutmentParam additionalConfig) {
		UrlParam urlParam = new UrlParam();
		String url = null;
		String merchanCode = null;
		String merchanSecret = null;
		String key = IDIEncryptUtils.getKey();
		// Only rows whose number matches and whose enable flag is "1" are read. If none match, the
		// URL, client id and secret stay null, and validate then rejects them.
		try (DataSet dataSet = QueryServiceHelper.queryDataSet("CompanyApiAbutmentImpl.getUrlParam", IDICoreConstant.APICONFIG_FORMID,
				"number,url,clientid,clientsecret,clientsecret_encryted",
				new QFilter[] { new QFilter("number", "=", number), new QFilter("enable", "=", "1") }, null)) {
			if (dataSet != null) {
				// When several rows match, each one overwrites the previous values, so the last
				// row read wins.
				for (Row row : dataSet) {
					url = row.getString("url");
					merchanCode = row.getString("clientid");
					String merchanSecretOld = row.getString("clientsecret");
					String merchanSecretEncryted = row.getString("clientsecret_encryted");
					// The encrypted secret column is preferred and decrypted with
					// IDIEncryptUtils.getKey(). The plain clientsecret column is used only when
					// the encrypted one is empty.
					if (StringUtils.isNotEmpty(merchanSecretEncryted)) {
						merchanSecret = IDIEncryptUtils.aesDecrypt(merchanSecretEncryted, key);
					} else {
						merchanSecret = merchanSecretOld;
					}
				}
			}
		}
        urlParam.setUrl(url);
        urlParam.setCustomerKey(merchanCode);
        urlParam.setSecret(merchanSecret);
        return urlParam;
	}

	@Override
	public boolean validate(UrlParam urlParam, CompanyParam companyParam) {
		// Every failed check below logs which field is missing but throws the same localized
		// message, so the logs are the only way to tell the failures apart.
		String errorMesg = ResManager.loadKDString("缺少API配置，请联系管理员维护。","APIConfig_0", "data-idi-core");
		if (urlParam == null) {
			SchemaExecutorLogger.error("CompanyApiAbutmentImpl-UrlParam is null");
			throw new KDBizException(errorMesg);
		}

		if (StringUtils.isEmpty(urlParam.getUrl())) {
			SchemaExecutorLogger.error("CompanyApiAbutmentImpl-UrlParam.url is null");
			throw new KDBizException(errorMesg);
		}

		if (StringUtils.isEmpty(urlParam.getCustomerKey())) {
			SchemaExecutorLogger.error("CompanyApiAbutmentImpl-UrlParam.client_id is null");
			throw new KDBizException(errorMesg);
		}

		if (StringUtils.isEmpty(urlParam.getSecret())) {
			SchemaExecutorLogger.error("CompanyApiAbutmentImpl-UrlParam.client_secret is null");
			throw new KDBizException(errorMesg);
		}

		if (companyParam == null) {
			SchemaExecutorLogger.error("CompanyApiAbutmentImpl-CompanyParam is null");
			throw new KDBizException(errorMesg);
		}

		if (StringUtils.isEmpty(companyParam.getKeyWord())) {
			SchemaExecutorLogger.error("CompanyApiAbutmentImpl-CompanyParam.KeyWord is null");
			throw new KDBizException(errorMesg);
		}

		if (StringUtils.isEmpty(companyParam.getClientCompanyId())) {
			SchemaExecutorLogger.error("CompanyApiAbutmentImpl-CompanyParam.ClientCompanyId is null");
			throw new KDBizException(errorMesg);
		}

		if (StringUtils.isEmpty(companyParam.getClientCompanyName())) {
			SchemaExecutorLogger.error("CompanyApiAbutmentImpl-CompanyParam.ClientCompanyName is null");
			throw new KDBizException(errorMesg);
		}

		return false;
	}

	/**
	 * Returns null, along with getToken, getTokenFromCache, buildCacheKey and apiService. Requests
	 * here carry an HMAC signature header rather than an access token.
	 */
	@Override
	public String tokenService() {
		return null;
	}

	@Override
	public String getToken(UrlParam urlParam) {
		return null;
	}

	@Override
	public String getTokenFromCache(String cacheKey) {
		return null;
	}

	@Override
	public String buildCacheKey(String fixKey) {
		return null;
	}

	@Override
	public String apiService() {
		return null;
	}

	@Override
	public String apiAction(UrlParam urlParam, CompanyParam companyParam) {
		// Called for its exceptions: any missing configuration or request field throws
		// KDBizException before anything is sent.
		validate(urlParam,companyParam);
		String paramJson = IDIJSONUtils.toJsonString(companyParam.toMap());
		SchemaExecutorLogger.info("[DATA-IDI] ApiAction daas param :"+paramJson);
		// This header map is built only to be logged.
		Map<String,Object> headerMap = createHeader(urlParam,companyParam);
		SchemaExecutorLogger.info("[DATA-IDI] ApiAction daas header :"+IDIJSONUtils.toJsonString(headerMap));
		String number = "data-idi-daas";
		importAPI(number);  // 导入API
		int timeOut = ParamFactory.getTimeOut();
		// createHeader is called again here, so the headers sent carry a fresh nonce and
		// timestamp, not the ones logged above. The request goes to urlParam's URL as it is, with
		// no service path appended.
		String content = iscInvoke(number,paramJson,urlParam.getUrl(),timeOut,createHeader(urlParam,companyParam));
		SchemaExecutorLogger.info("[DATA-IDI] ApiAction daas result :"+content);
		return content;
	}

	@Override
	public String parseResult(String content, CompanyParam companyParam) {
        	// The raw response text is the result; no parsing takes place.
        	return content;
	}

	/** 创建报文头 */
	@Override
	public Map<String,Object> createHeader(UrlParam urlParam,CompanyParam companyParam) {

        // Holds exactly five entries: timestamp, nonce, signature, app id and content type.
        Map<String,Object> header = new HashMap<>(5);
        // A random UUID with its hyphens removed gives a 32-character hexadecimal nonce, so each
        // request is signed over a different string.
        String nonce = UUID.randomUUID().toString().replaceAll("-", "");
        String timestamp = String.valueOf(System.currentTimeMillis());
        String sign = sign(urlParam.getSecret(), timestamp, nonce);
        header.put("x-acgw-timestamp",timestamp);
        header.put("x-acgw-nonce",nonce);
        header.put("x-acgw-sign",sign);
        header.put("x-acgw-appid",urlParam.getCustomerKey());
        header.put("Content-Type","application/json;charset=UTF-8");
        return header;

	}

	/**
	 * The signed message is the timestamp followed directly by the nonce, with no separator. For
	 * timestamp "1000" and nonce "ab", HMAC-SHA256 runs over "1000ab" keyed with the secret's
	 * UTF-8 bytes. The digest is returned as standard Base64. appSecret must be non-null, which
	 * validate ensures before apiAction gets here.
	 */
	private String sign(String appSecret, String timestamp, String nonce) {
		StringBuilder sber = new StringBuilder();
		sber.append(timestamp).append(nonce);
		return Base64.encodeBase64String(new HmacUtils(HmacAlgorithms.HMAC_SHA_256,appSecret.getBytes(StandardCharsets.UTF_8)).hmac(sber.toString().getBytes(StandardCharsets.UTF_8)));
	}
}
