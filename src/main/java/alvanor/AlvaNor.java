package alvanor;

import view.Console;

/**
 * AlvaNor（だいじゃ）.
 */
public class AlvaNor {
	/**
	 * 【シングルトンパターン】
	 * AlvaNor class のインスタンス
	 */
	private static AlvaNor alvanor;
	/**
	 * AlvaNor class の名前
	 */
	public static String CLASS_NAME;

	/**
	 * 唯一の GUI コンポーネント
	 * 以後の作業は、このコンソール経由で行う。
	 */
	private Console consol;

	/**
	 * alvanor オブジェクトを生成。
	 * シングルトンパターンで唯一のオブジェクトが生成される。
	 * 実外部クラスから生成できないようにしている。
	 */
	private AlvaNor() {
		//default constructor
		init();
	}

	/**
	 * alvanor オブジェクトを生成。
	 * シングルトンパターンで唯一のオブジェクトが生成される。
	 * 実外部クラスから生成できないようにしている。
	 * @param args コマンドラインの引数
	 */
	private AlvaNor(String[] args) {
		init();
	}
	
	/**
	 * コンソールを生成して表示し、初期化。
	 */
	private void init() {
		consol = new Console();
		consol.setVisible(true);
	}

	/**
	 * alvanor オブジェクトを生成し、アクセスを提供。
	 * シングルトンパターンで唯一のオブジェクトが生成される。
	 * @return AlvaNor オブジェクト
	 */
	public static final AlvaNor createAlvaNor() {
		if(alvanor == null) {
			alvanor = new AlvaNor();
		}

		return alvanor;
	}

	/**
	 * alvanor オブジェクトを生成し、アクセスを提供。
	 * シングルトンパターンで唯一のオブジェクトが生成される。
	 * Only the first call builds the instance; later calls return it and ignore their args.
	 * @param args コマンドラインの引数
	 * @return AlvaNor オブジェクト
	 */
	public static final AlvaNor createAlvaNor(String[] args) {
		if(alvanor == null) {
			alvanor = new AlvaNor(args);
		}
		
		return alvanor;
	}

	
	/**
	 * プログラムのエントリポイント。
	 * @param args コマンドラインの引数
	 */
	public static void main(String[] args) {
		alvanor = createAlvaNor(args);
		// Null until main has run.
		CLASS_NAME = alvanor.getClass().getName();
	}
}
