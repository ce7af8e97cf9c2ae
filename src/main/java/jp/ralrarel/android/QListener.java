package jp.ralrarel.android;

//マルチスレッド用リスナー
public interface QListener {
	//スレッド間通信
	public void sendQ(Object[] param);
}
