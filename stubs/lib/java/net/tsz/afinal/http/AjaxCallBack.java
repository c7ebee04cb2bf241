// Stand-in for afinal's AjaxCallBack (net.tsz.afinal.http): a small replacement written for this project.
// FinalHttp calls it on the main thread; every method does nothing by default.
package net.tsz.afinal.http;

public abstract class AjaxCallBack<T> {

	public void onLoading(long count, long current) {
	}

	public void onSuccess(T t) {
	}

	public void onFailure(Throwable t, int errorNo, String strMsg) {
	}
}
