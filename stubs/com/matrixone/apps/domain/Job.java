package com.matrixone.apps.domain;

import com.matrixone.apps.domain.util.PropertyUtil;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import matrix.db.BusinessObject;
import matrix.db.Context;
import matrix.db.JPO;

/**
 * Plain stand-in for the PLM server's background job: the job object lives in the in-memory store
 * of BusinessObject, and a submitted job runs its JPO on a thread of its own, as the host would.
 */
public class Job extends BusinessObject {

	private static final AtomicInteger sCounter = new AtomicInteger();

	private final String mJpoName;
	private final String mMethodName;
	private final String[] mArgs;
	private String mName;
	private String mOwner;

	public Job(String iJpoName, String iMethodName, String[] iArgs, boolean iNotify) {
		super(null);
		mJpoName = iJpoName;
		mMethodName = iMethodName;
		mArgs = iArgs;
	}

	public void create(Context iContext) {
		int lNumber = sCounter.incrementAndGet();
		mId = "job." + lNumber;
		mName = "Job-" + lNumber;
		mOwner = iContext.getUser();
		Map<String, String> lAttributes = new ConcurrentHashMap<String, String>();
		lAttributes.put(PropertyUtil.getSchemaProperty(iContext, "attribute_CompletionStatus"), "Pending");
		sStore.put(mId, lAttributes);
	}

	public void createAndSubmit(final Context iContext) {
		create(iContext);
		Thread lThread = new Thread(new Runnable() {
			public void run() {
				try {
					Map<String, String> lJobArgs = new HashMap<String, String>();
					lJobArgs.put("Job ID", mId);
					Class lJpoClass = Class.forName(mJpoName + "_mxJPO");
					Object lJpo = lJpoClass.getConstructor(Context.class, String[].class)
							.newInstance(iContext, JPO.packArgs(lJobArgs));
					lJpoClass.getMethod(mMethodName, Context.class, String[].class).invoke(lJpo, iContext, mArgs);
				} catch (Throwable t) {
					Throwable lCause = t instanceof InvocationTargetException ? t.getCause() : t;
					Map<String, String> lAttributes = sStore.get(mId);
					lAttributes.put(PropertyUtil.getSchemaProperty(iContext, "attribute_ErrorMessage"), String.valueOf(lCause));
					lAttributes.put(PropertyUtil.getSchemaProperty(iContext, "attribute_CompletionStatus"), "Failed");
				}
			}
		}, mName);
		lThread.start();
	}

	public String getName() {
		return mName;
	}

	public String getId(Context iContext) {
		return mId;
	}

	public String getObjectId() {
		return mId;
	}

	public void synchronizeFromDB(Context iContext) {
		// the in-memory store is always current
	}

	public String getInfo(Context iContext, String iSelect) {
		return "owner".equals(iSelect) ? mOwner : null;
	}

	public String getErrorMessage() {
		return getAttributeValue(null, PropertyUtil.getSchemaProperty(null, "attribute_ErrorMessage"));
	}
}
