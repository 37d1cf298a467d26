package alvanor;

import view.Console;

/**
 * AlvaNor（だいじゃ）.
 */

public class AlvaNor
{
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
    private AlvaNor()
    {
        super();
        init();
    }

    /**
     * alvanor オブジェクトを生成。
     * シングルトンパターンで唯一のオブジェクトが生成される。
     * 実外部クラスから生成できないようにしている。
     * @param args コマンドラインの引数
     */
    private AlvaNor(String[] args)
    {
        super();
        init();
    }

    /**
     * コンソールを生成して表示し、初期化。
     */
    private void init()
    {
        consol = new Console();
        consol.setVisible(true);
    }

    /**
     * alvanor オブジェクトを生成し、アクセスを提供。
     * シングルトンパターンで唯一のオブジェクトが生成される。
     * @return AlvaNor オブジェクト
     */
    public final static AlvaNor createAlvaNor()
    {
        // Creates the instance only on the first call. Later calls return the same object, with or
        // without args, so the args of a later call have no effect.
        if(alvanor == null){alvanor = new AlvaNor();} return alvanor;
    }

    /**
     * alvanor オブジェクトを生成し、アクセスを提供。
     * シングルトンパターンで唯一のオブジェクトが生成される。
     * @param args コマンドラインの引数
     * @return AlvaNor オブジェクト
     */
    public final static AlvaNor createAlvaNor(String[] args)
    {
        if(alvanor == null){alvanor = new AlvaNor(args);} return alvanor;
    }

    /**
     * プログラムのエントリポイント。
     * @param args コマンドラインの引数
     */
    public static void main(String[] args)
    {
        alvanor = createAlvaNor(args);
        // CLASS_NAME stays null until main has run, since only this line sets it.
        CLASS_NAME = alvanor.getClass().getName();
    }
}
