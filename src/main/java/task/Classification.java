package task;

import data.IrisData;

import java.util.ArrayList;
import java.util.Collections;

import tensor.DoubleTensor;
import tensor.Tensor;

import util.DJ;
import util.TimeStamp;

import view.GraphViewer;
import view.GraphViewerLauncher;
import view.PatternViewer;
import view.PatternViewerLauncher;

/**
 * 分類.
 */

public class Classification extends Task
{
    /**
     * 【変数】試行フラッグ
     */
    private boolean trialFlag = false;

    /**
     * 【変数】アルゴリズムパラメータ
     */
    int epoch = 300;
    /**
     * Sets how often results are shown and recorded. With interval = 10, intervalFlag is true at i
     * = 9, 19, 29 and so on; with 1 it is true every epoch. interval must be at least 1, or the
     * modulo throws.
     */
    int interval = 1;
    double initialCoef = 0.01;
    double eta = 0.05;
    /**
     * Parameters are updated when j is a multiple of batchNum. With 75 samples and batchNum 10
     * that is at j = 0, 10, ..., 70, eight updates per epoch. The first update comes after only one
     * backward pass.
     */
    int batchNum = 10;
    /**
     * At 0.0 the thin-out tensor is all ones, so trial outputs are not scaled.
     */
    double dropOutRate = 0.0;

    /**
     * 【変数】各層のノード数
     */
    int inNodeNum = 4;
    int midNodeNum = 50;
    int outNodeNum = 3;
    /**
     * 【変数】中間層０、１、出力層クラス
     */
    private MiddleLayer midLayer0;
    private MiddleLayer midLayer1;
    private OutputLayer outLayer;

    /**
     * 【変数】インターバルフラッグ
     */
    private boolean intervalFlag = false;
    /**
     * 【変数】リンク処理時間（SLEEP_TIME時間を除く）
     * beginTime, finishTime: 処理開始時間、処理終了時間
     * startTime, endTime: 各epochの開始時間、終了時間
     * lapTime: 1 epochの実行時間, totalTime: 1 epochの実行時間の総和
     */
    private long beginTime = 0L;
    private long finishTime = 0L;
    private long startTime = 0L;
    private long endTime = 0L;
    private double lapTime = 0;
    private double totalTime = 0;

    /**
     * 【変数】二次元散布図ビューア とデータ
     */
    PatternViewerLauncher patternViewerLauncher;
    PatternViewer patternViewer;
    DoubleTensor patternData0;
    DoubleTensor patternData1;
    /**
     * 【変数】グラフ ビューア とデータ
     */
    GraphViewerLauncher graphViewerLauncher;
    GraphViewer graphViewer;
    DoubleTensor graphData;

    @Override
    public void runTask()
    {
        /**
         * 【設定】タスク開始日時を表示
         */
        DJ._print("・タスク開始日時：", TimeStamp.getTimeFormated());
        beginTime = System.currentTimeMillis();

        /**
         * 【設定】二次元散布図ビューアとデータを作成
         */
        patternData0 = DoubleTensor.DT.tensor(4, 1, 0.0);
        patternData1 = DoubleTensor.DT.tensor(4, 1, 0.0);
        patternViewerLauncher = DJ.pattern(4, patternData0, 4, patternData1);

        /**
         * 【設定】グラフビューアとデータを作成
         */
        graphData = DoubleTensor.DT.tensor(4, 1, 0.0);
        // The order must match the graphData rows 0-3 set before updateGraph.
        String[] dataName = {"LearnError", "LearnEntropy", "TrialError", "TrialEntropy"};
        graphViewerLauncher = DJ.graph(epoch, interval, dataName, graphData);

        /**
         * 【実行】タスク実行
         */
        classification();
    }

    public void classification()
    {
        /**
         *【確認】アルゴリズムのパラメータ（変数）を表示
         */
        DJ._print("Classification.classification() ==============================");
        DJ.print("・パラメータ");
        DJ.print_(" initialCoef=", initialCoef);
        DJ.print_(", eta=", eta);
        DJ.print(" epoch=", epoch);
        DJ.print_(", batchNum=", batchNum);
        DJ.print_(", dropOutRate=", dropOutRate);
        DJ.print(", interval=", interval);
        DJ._print("　各層のノード数");
        DJ.print_(" inNodeNum=", inNodeNum);
        DJ.print_(", midNodeNum=", midNodeNum);
        DJ.print(", outNodeNum=", outNodeNum);

        /**
         * 学習用と試行用のデータを準備
         */
        DJ._print("・入力データと教師データを作成");
        int partNum = 25;
        // 3 classes x 25 = 75. The learn, trial and group tensors each need at least 75 rows.
        int dataNum = 75;
        DJ.print_(" partNum=", partNum);
        DJ.print(", dataNum=", dataNum);
        DoubleTensor learnData = IrisData.LEARN_DATA; // 教師入力データ
        DoubleTensor trialData = IrisData.TRIAL_DATA; // 試行入力データ
        DoubleTensor groupData = IrisData.GROUP_DATA; // グループのリスト
        // The same index reads LEARN_DATA, TRIAL_DATA and GROUP_DATA, so row r of each must belong
        // to the same class.
        ArrayList<Integer> randomIndexList = DJ.permutationRandom(dataNum);
        // Replaced with one column per sample. Rows 0-1 hold two inputs, and rows 2-3 hold the
        // output for the correct class and its index.
        patternData0 = DoubleTensor.DT.tensor(4, dataNum, 0.0);
        patternData1 = DoubleTensor.DT.tensor(4, dataNum, 0.0);

        /**
         * 学習に関わるテンソルと各レイヤーを作成
         */
        DoubleTensor inData = DoubleTensor.DT.tensor(inNodeNum, 1);
        DoubleTensor teachData = DoubleTensor.DT.tensor(outNodeNum, 1);
        DJ._print("・ニューラルネットの各層の初期化");
        midLayer0 = new MiddleLayer(inNodeNum, midNodeNum);
        midLayer1 = new MiddleLayer(midNodeNum, midNodeNum);
        outLayer = new OutputLayer(midNodeNum, outNodeNum);

        /**
         * 【設定】コントローラからビューアのリンクを読み込み
         */
        patternViewer = patternViewerLauncher.getPatternViewer();
        graphViewer   = graphViewerLauncher.getGraphViewer();

        /**
         * 変数とリストの定義と初期化
         */
        double errorSum     = 0.0;

        // 学習データを保存・表示するためのオンメモリリスト
        double entropySum   = 0.0;
        ArrayList<Double> errorList   = new ArrayList<Double>();
        ArrayList<Double> entropyList = new ArrayList<Double>();

        // 試行データを保存・表示するためのオンメモリリスト
        double trialErrorSum   = 0.0;
        double trialEntropySum = 0.0;
        ArrayList<Double> trialErrorList   = new ArrayList<Double>();
        ArrayList<Double> trialEntropyList = new ArrayList<Double>();

        DJ._print(" ##### ニューラルネットの学習開始 #####");
        /**
         * 1.0 サンプルデータのプレゼンテーションループ
         */
        for(int i = 0; i < epoch; i++)
        {
            // ---------------------------------------------
            // i番目のステップで実施すべき処理を記述
            // ---------------------------------------------
            /**
             * 【設定】インターバルで切り替える変数
             */
            intervalFlag = (i % interval) == (interval - 1);
            startTime = System.nanoTime();

            /**
             * 1.1 サンプルデータのインデックスのシャッフル
             */
            Collections.shuffle(randomIndexList);
            /**
             * 1.2 シャッフル結果に従ってサンプルデータのプレゼンテーションループ
             */
            for(int j = 0; j < dataNum; j++)
            {
                // Learning steps run with trialFlag false so hidden layers apply the random
                // dropout mask. It is set true again before the trial forward pass, where every node
                // is scaled by the keep rate 1 - dropOutRate instead.
                trialFlag = false;
                int randomIndex = randomIndexList.get(j);
                /**
                 * 1.2.1 教師データをセット
                 */
                for(int k = 0; k < inNodeNum; k++)  {
                    double learnVal = learnData.getElement(randomIndex,k);
                    inData.setElement(k, 0, learnVal);
                }
                /**
                 * 1.2.2 ニューラルネットに順間数方向の計算を実行させる
                 */
                forward(inData);
                /**
                 * 1.2.3 パラメータの更新処理
                 */
                /**
                 * 1.2.3.1 教師データをセット
                 */
                for(int k = 0; k < outNodeNum; k++) {
                    // teachData stays in place for the trial errors below, which score the trial
                    // row against the same GROUP_DATA row.
                    double teachVal = groupData.getElement(randomIndex, k);
                    teachData.setElement(k, 0, teachVal);
                }
                /**
                 * 1.2.3.2 ニューラルネットに誤差逆伝播法による各パリメータの微分値を計算させる
                 */
                backward(teachData);
                /**
                 * 1.2.3.3. ミニバッチ学習（確率的勾配降下法: stochastic gradient descent）
                 */
                if(j % batchNum == 0) update();

                /**
                 * 1.2.4 CFSoftmax layer result(学習データ利用）
                 */
                /**
                 * 【計測】二乗誤差とエントロピー誤差の計算
                 */
                errorSum += getSquareError(outLayer.y, teachData);
                // Errors come from outLayer.y of the learning pass. The trial forward pass below
                // overwrites y, u and the stored x, so backward must run before it. Backward and
                // update leave y alone, so the error is that of the prediction made before this
                // step's update.
                entropySum += getEntropyError(outLayer.y, teachData);

                /**
                 * 1.2.5 CFSoftmax layer result（trialData利用）
                 */
                trialFlag = true;
                /**
                 * 1.2.5.1 入力データをセット
                 */
                for(int k = 0; k < inNodeNum; k++)
                {
                    // Inputs 0-1 go to patternData0 and inputs 2-3 to rows 0-1 of patternData1, so
                    // each plot shows one pair of features per sample.
                    double trialVal = trialData.getElement(randomIndex, k);
                    inData.setElement(k, 0, trialVal);
                    // 試行データを二次元散布図にも綴る
                    if(k < 2) patternData0.setElement(k, j, trialVal);
                    else patternData1.setElement(k - 2, j, trialVal);
                }
                /**
                 * 1.2.5.2 ニューラルネットに順間数方向の計算を実行させる
                 */
                forward(inData);
                /**
                 * 1.2.5.3 CFSoftmax出力の詳細表示
                 */
                if(intervalFlag)
                {
                    for(int k = 0; k < outNodeNum; k++) {
                        double teachVal = groupData.getElement(randomIndex, k);
                        // 正解の品種について出力値と品種番号を記録する
                        // Only the class whose teacher value is exactly 1.0 writes rows 2-3.
                        // Columns follow the shuffled order j, not the sample index.
                        if(teachVal == 1.0)
                        {
                            // Rows 2 and 3 are only refreshed on interval epochs. Between them the
                            // plot keeps the outputs of the last interval epoch, while rows 0-1
                            // change every epoch.
                            patternData0.setElement(2, j, outLayer.y.getElement(k,0));
                            patternData0.setElement(3, j, k);

                            patternData1.setElement(2, j, outLayer.y.getElement(k,0));
                            patternData1.setElement(3, j, k);
                        }
                    }
                }
                /**
                 * 【計測】二乗誤差とエントロピー誤差の計算
                 */
                trialErrorSum += getSquareError(outLayer.y, teachData);
                trialEntropySum += getEntropyError(outLayer.y, teachData);
            }

            // -----------------------------------
            // 最終パターンのプレゼンテーション
            // -----------------------------------
            /**
             * 【計測】誤差学習データ用
             */
            double learnErrorVal = Math.sqrt(errorSum / dataNum);
            // Root mean of the per-sample squared error: errorSum 7.5 over 75 samples gives
            // sqrt(0.1), about 0.316. Entropy is the plain mean.
            double learnEntropyVal = entropySum / dataNum;
            /**
             * 【計測】誤差trialデータ用
             */
            double trialErrorVal = Math.sqrt(trialErrorSum / dataNum);
            double trialEntropyVal = trialEntropySum / dataNum;

            /**
             * 【設定】変数を初期化
             */
            errorSum = 0.0;
            // Cleared every epoch, so each value covers exactly one pass over the data.
            entropySum   = 0.0;
            trialErrorSum   = 0.0;
            trialEntropySum   = 0.0;

            endTime = System.nanoTime();
            //ここでトータル時間書き出す
            double lapTime_ = (endTime - startTime)/1E06;
            // The nanoTime difference is converted to milliseconds. A zero lap keeps the previous
            // lapTime, which is still added to totalTime.
            if(lapTime_ > 0) lapTime = lapTime_;
            totalTime += lapTime;
            // ---------------------------------------------
            // interval 周期のタイミングで変化した内容を表示
            // ---------------------------------------------
            if(intervalFlag)
            {
                /**
                 * 【確認】リンク時の各パラメータの更新値を表示して視覚的な確認を可能にする。
                 */
                DJ._print(" i=" + i);
                DJ.print_(" SQ-Root Error = " + learnErrorVal);
                DJ.print(", Entropy Error = " + learnEntropyVal);
                DJ.print_(" Trial SQ-Root Error = " + trialErrorVal);
                DJ.print(", Trial Entropy Error = " + trialEntropyVal);
                /**
                 * 【計測】配列リストに二乗誤差とエントロピー誤差を記録
                 */
                errorList.add(learnErrorVal);
                entropyList.add(learnEntropyVal);
                trialErrorList.add(trialErrorVal);
                trialEntropyList.add(trialEntropyVal);

                /**
                 * 【更新】二次元散布図ビューアにデータを送信して画面更新
                 */
                if(patternViewer == null) patternViewer = patternViewerLauncher.getPatternViewer();
                // The viewer may not exist yet when fetched before the loop, so it is fetched
                // again here and skipped while still null.
                if(patternViewer != null) patternViewer.updatePattern(patternData0, patternData1);

                /**
                 * 【更新】グラフビューアにデータを送信して画面更新
                 */
                // エポック回数とエントロピー・エラーをビューアに出力
                if(graphViewer == null) graphViewer = graphViewerLauncher.getGraphViewer();
                if(graphViewer != null)
                {
                    graphData.setElement(0, 0, learnErrorVal);
                    graphData.setElement(1, 0, learnEntropyVal);
                    graphData.setElement(2, 0, trialErrorVal);
                    graphData.setElement(3, 0, trialEntropyVal);
                    graphViewer.updateGraph(i, graphData);
                }

                /**
                 * 【実行】指定時間分だけリンク処理を休止（ユーザによるフローの制御・停止を可能にする）
                 */
                DJ.print_(", lapTime = " + lapTime + "[msec]");
                // wait needs this object's monitor, otherwise it throws
                // IllegalMonitorStateException. wait(1L) yields for about a millisecond, and while
                // pauseFlag is set, wait() blocks until another thread notifies this object.
                synchronized (this)
                {
                    try{wait(1L); if(pauseFlag) wait();}
                    catch(InterruptedException e)
                    {
                        // An interrupt is only reported, and training goes on with the next epoch.
                        DJ.print("***** ERROR ***** Classification.\n Exception occur in wait(SLEEP_TIME):" + e.toString());
                    }
                }
            }

            /**
             * 停止ボタンが押下された場合、各ループを抜ける
             */
            if(abortFlag) { DJ._print("##### Abort action requested"); epoch = i + 1; }
        }

        /*
        *　最終結果を表示（コンソール）
         */
        DJ._print(" End of all epoch -------------------------------------------");
        DJ._print("・各層の変数の最終値");
        // On abort, epoch was set to i+1, which ends the loop after that epoch because i++ then
        // reaches it. This prints the number of epochs run, as a full run does.
        DJ.print(" Last epoch = ", epoch);
        DJ._print("　中間層０のバイアスと重み");
        DJ.print(" midLayer0.bias", midLayer0.bias);
        DJ.print(" midLayer0.weight", midLayer0.weight);
        DJ._print("　中間層１のバイアスと重み");
        DJ.print(" midLayer1.bias", midLayer1.bias);
        DJ.print(" midLayer1.weight", midLayer1.weight);
        DJ._print("　出力層のバイアスと重み");
        DJ.print("outLayer.bias", outLayer.bias);
        DJ.print("outLayer.weight", outLayer.weight);
        /**
         * 【確認】 誤差リストの内容を表示
         */
        DJ._printList("Learning SQ-Root Error", errorList);
        DJ._printList("Learning Entropy Error", entropyList);
        DJ._printList("Trial SQ-Root Error", trialErrorList);
        DJ._printList("Trial Entropy Error", trialEntropyList);

        /**
         * 抽出サンプルによる学習効果の検証 サンプル番号０～３がテストデータ
         *  サンプル０：-1.14E+00,-1.32E-01,-1.34E+00,-1.32E+00
         *  サンプル１：1.04E+00,9.82E-02,3.65E-01,2.64E-01
         *  サンプル２：7.96E-01,-1.32E-01,8.20E-01,1.05E+00
         *  サンプル３：5.53E-01,-5.92E-01,7.63E-01,3.96E-01
         */
        DJ._print(" 抽出サンプルによる学習効果の検証 ----------------------------");
        DJ.print(" サンプル0～2はそれぞれ品種1,2,3,1だが,サンプル3は判別困難");
        ArrayList<String> sampleData = new ArrayList<String>();
        sampleData.add("-1.14E+00,-1.32E-01,-1.34E+00,-1.32E+00");
        sampleData.add("1.04E+00,9.82E-02,3.65E-01,2.64E-01");
        sampleData.add("7.96E-01,-1.32E-01,8.20E-01,1.05E+00");
        sampleData.add("5.53E-01,-5.92E-01,7.63E-01,3.96E-01");
        // Sample checks run with trialFlag true, so hidden layers use thinOutTensor instead of the
        // dropout mask.
        trialFlag = true;
        for(int i=0; i<4; i++)
        {
            // Each string gives four comma-separated inputs, matching inNodeNum = 4.
            inData = DoubleTensor.DT.tensor(inNodeNum, 1, sampleData.get(i));
            DJ._print("サンプル" + i + " = ", inData );
            forward(inData);
            DJ.print("出力（品種の推定確率）" + i + " = ", outLayer.y);
        }

        // -----------------------------------
        // すべてのエポックが終了した時点の処理
        // -----------------------------------
        DJ._print(" End of leraning ==============================================");
        // totalTime is in milliseconds, so dividing by 1000 gives seconds.
        DJ._print_("・総実行時間：" + totalTime / 1000 + " [sec]");
        double aveTime = totalTime / epoch;
        DJ.print(", 平均実行時間：" + aveTime + " [msec/epoch]");
        DJ.print_("・タスク終了日時：", TimeStamp.getTimeFormated());
        finishTime = System.currentTimeMillis();
        DJ.print(", タスク処理時間："
                        + (( finishTime - beginTime ) / 1000.0 ) + " [sec]");
    }

    /**
     * forward ニューラルネットの順方向演算
     *
     * @param x 入力テンソル
     */
    private void forward(DoubleTensor x)
    {
        // Each layer reads the previous layer's y tensor directly, so the order is fixed.
        midLayer0.forward(x);
        midLayer1.forward(midLayer0.y);
        outLayer.forward(midLayer1.y);
    }

    /**
     * backward ニューラルネットの逆方向演算
     *
     * @param teach 教師テンソル
     */
    private void backward(DoubleTensor teach)
    {
        // Runs from output back to input, because each layer needs dEdX from the layer above it.
        outLayer.backward(teach);
        midLayer1.backward(outLayer.dEdX);
        midLayer0.backward(midLayer1.dEdX);
    }

    /**
     * update ニューラルネットの重みとバイアスの更新
     */
    private void update()
    {
        midLayer0.update();
        midLayer1.update();
        outLayer.update();
    }

    /**
     * getSquareError　誤差計算
     *
     * @return double
     */
    private double getSquareError(DoubleTensor y, DoubleTensor teach)
    {
        double sum = 0.0;
        int nodeNum = y.getLength(Tensor.DIM_1ST);
        for(int k = 0; k < nodeNum; k++)
        {
            double yVal = y.getElement(k, 0);
            double teachVal = teach.getElement(k, 0);
            double deff = yVal - teachVal;
            sum += deff * deff;
        }
        return sum;
    }

    /**
     * getEntropyError　対数尤度
     *
     * @param teach 教師テンソル
     * @return double
     */
    private double getEntropyError(DoubleTensor y, DoubleTensor teach)
    {
        double sum = 0.0;
        int nodeNum = y.getLength(Tensor.DIM_1ST);
        for(int k = 0; k < nodeNum; k++)
        {
            double teachVal = teach.getElement(k, 0);
            double yVal = y.getElement(k, 0);
            // constant 1e-7 pevents log function from being -Infinity
            // With one-hot targets only the true class counts: y = 0.9 gives about 0.105.
            sum -= (teachVal * Math.log(yVal + 1.0e-7));
        }
        return sum;
    }

    // ===============================
    // classes of middle and out layer
    // ===============================
    private class NeuralLayer
    {
        /**
         * Fully connected layer state: parameters, AdaGrad accumulators, gradient buffers and
         * dropout tensors, all sized once in the constructor. Vectors are columns: weight is
         * ownNodeNum x preNodeNum and bias is ownNodeNum x 1, so u = weight . x + bias.
         */
        int preNodeNum;
        int ownNodeNum;
        // forward
        DoubleTensor x;
        DoubleTensor y;
        DoubleTensor u;
        DoubleTensor u_;
        // parameter
        DoubleTensor bias;
        DoubleTensor weight;
        // AdaGrad
        DoubleTensor hBias;
        DoubleTensor hWeight;
        // backward
        DoubleTensor dEdU;
        DoubleTensor dEdX;
        DoubleTensor dEdB;
        DoubleTensor dEdW;
        // update
        DoubleTensor dEdB_sum;
        DoubleTensor dEdW_sum;
        // dropout
        DoubleTensor dropOutTensor;
        // thin-out tensor used in trial instead of dropout
        DoubleTensor thinOutTensor;
        // transpose
        DoubleTensor x_T;
        DoubleTensor weight_T;
        // buffer
        DoubleTensor sqrtB;

        // ---------------------
        //  NeuralLayer method
        // ---------------------
        protected NeuralLayer(int preNodeNum, int ownNodeNum)
        {
            this.preNodeNum = preNodeNum;
            this.ownNodeNum = ownNodeNum;
            // forward
            x = DoubleTensor.DT.tensor(preNodeNum,1);
            y = DoubleTensor.DT.tensor(ownNodeNum, 1);
            u = DoubleTensor.DT.tensor(ownNodeNum, 1);
            u_ = DoubleTensor.DT.tensor(ownNodeNum, 1);
            // parameter
            bias = DoubleTensor.DT.gaussianRandom(ownNodeNum, 1, initialCoef);
            // ownNodeNum x preNodeNum, so weight times x maps a preNodeNum column to an ownNodeNum
            // column.
            weight = DoubleTensor.DT.gaussianRandom(ownNodeNum, preNodeNum, initialCoef);
            // AdaGrad
            // The accumulators start at 1e-8 rather than 0, keeping them nonzero before the first
            // update.
            hBias = DoubleTensor.DT.tensor(ownNodeNum,1,1.0e-8);
            hWeight = DoubleTensor.DT.tensor(ownNodeNum,preNodeNum,1.0e-8);
            // backward
            dEdU = DoubleTensor.DT.tensor(ownNodeNum,1);
            dEdX = DoubleTensor.DT.tensor(preNodeNum,1);
            dEdB = DoubleTensor.DT.tensor(ownNodeNum,1);
            dEdW = DoubleTensor.DT.tensor(ownNodeNum, preNodeNum);
            // update
            dEdB_sum = DoubleTensor.DT.tensor(ownNodeNum, 1);
            dEdW_sum = DoubleTensor.DT.tensor(ownNodeNum, preNodeNum);
            // dropout
            dropOutTensor = DoubleTensor.DT.tensor(ownNodeNum, 1, 1.0);
            // The mask is drawn here and redrawn after each update, so all samples between two
            // updates share one mask.
            dropOutTensor.getDropOut(dropOutRate);
            // thin-out tensor used in trial instead of dropout
            thinOutTensor = DoubleTensor.DT.tensor(ownNodeNum, 1, 1.0 - dropOutRate);
            // transpose
            x_T = DoubleTensor.DT.tensor(1, preNodeNum);
            weight_T = DoubleTensor.DT.tensor(preNodeNum,ownNodeNum);
            // buffer
            sqrtB = DoubleTensor.DT.tensor(ownNodeNum, 1);
            // 確認
            DJ._print_(" preNodeNum = " , preNodeNum);
            DJ.print(", ownNodeNum = " , ownNodeNum);
        }
        // update
        protected void update()
        {
            bias.adaGrad(dEdB_sum, hBias, eta);
            weight.adaGrad(dEdW_sum, hWeight, eta);
            dropOutTensor.getDropOut(dropOutRate);
        }
    }

    /**
     * Hidden layer with ReLU activation, where dropout applies to both its output and its
     * gradient.
     */
    private class MiddleLayer extends NeuralLayer
    {

        // -------------------------
        //  MiddleLayer method
        // -------------------------
        private MiddleLayer(int preNodeNum, int ownNodeNum)
        {
            super(preNodeNum, ownNodeNum);
        }

        private void forward(DoubleTensor x)
        {
            this.x = x; // 外部から代入を受け付けるため入力テンソルを再利用させる
            u_.dot(weight, x);
            u.add(u_, bias);

            for (int i = 0; i < ownNodeNum; i++) {
                double eleU = u.getElement(i, 0);
                if (eleU <= 0) y.setElement(i, 0, 0.0); // ReLU function
                else y.setElement(i, 0, eleU); //ReLU function
            }
            // forward and backward pick the same tensor by trialFlag, so the gradient is masked
            // exactly like the output.
            if(trialFlag) y.mul(y, thinOutTensor);
            else  y.mul(y, dropOutTensor);
        }

        private void backward(DoubleTensor dEdY)
        {
            dEdU.diffReLU(u, dEdY);
            // The mask is applied again, so nodes zeroed in forward pass back no gradient.
            if(trialFlag) dEdU.mul(dEdU, thinOutTensor);
            else  dEdU.mul(dEdU, dropOutTensor);
            // x is the tensor stored by forward, held by reference. The caller's input must not
            // change between forward and backward.
            x_T.transpose(x);
            dEdW.dot(dEdU, x_T);
            // After this, dEdB and dEdU are one tensor. dEdU already holds the masked gradient, so
            // dEdB_sum receives the same values.
            dEdB = dEdU; // 同一内容の使い回しで節約
            weight_T.transpose(weight);
            dEdX.dot(weight_T, dEdU);
            // Gradients accumulate across samples into the _sum tensors that update() passes to
            // adaGrad.
            dEdB_sum.add(dEdB_sum, dEdB);
            dEdW_sum.add(dEdW_sum, dEdW);
        }
    }

    /**
     * Output layer with softmax activation and no dropout.
     */
    private class OutputLayer extends NeuralLayer
    {

        // -------------------------
        //  OutputLayer method
        // -------------------------
        private OutputLayer(int preNodeNum, int ownNodeNum)
        {
            super(preNodeNum, ownNodeNum);
        }

        private void forward(DoubleTensor x)
        {
            this.x = x; // 外部から代入を受け付けるため入力テンソルを再利用させる
            u_.dot(weight, x);
            u.add(u_, bias);
            // softmax function
            y.softmax(u);
        }

        private void backward(DoubleTensor teacher)
        {
            // For softmax with cross-entropy, the gradient with respect to u is y - teacher. For
            // example, y = (0.7, 0.2, 0.1) with teacher (1, 0, 0) gives (-0.3, 0.2, 0.1).
            dEdU.sub(y, teacher);
            dEdB = dEdU; // 同一内容の使い回しで節約
            x_T.transpose(x);
            dEdW.dot(dEdU, x_T);
            weight_T.transpose(weight);
            dEdX.dot(weight_T, dEdU);
            dEdB_sum.add(dEdB_sum, dEdB);
            dEdW_sum.add(dEdW_sum, dEdW);
        }
    }
}
