/*
 * Trains a small network, with one input, eight sigmoid hidden nodes and one linear output, to fit
 * a cubic curve sampled evenly on -1 to +1, using one gradient step per sample in shuffled order
 * each epoch. runTask prepares the viewer data and launchers, then curveFitting builds the samples
 * and runs the epoch loop. For each sample the loop runs midLayer.forward, outLayer.forward,
 * outLayer.backward, midLayer.backward, then both update calls. The layers keep their inputs,
 * outputs and gradients in fields that later calls read. Every interval epochs the loop refreshes
 * the viewers, then honors pauseFlag, and each epoch checks abortFlag.
 */
package task;

import java.util.ArrayList;
import java.util.Collections;

import tensor.DoubleTensor;

import util.DJ;
import util.TimeStamp;

import view.GraphViewer;
import view.GraphViewerLauncher;
import view.PatternViewer;
import view.PatternViewerLauncher;

/**
 * f(x) = 1.8x^3 + 0.2x^2 - 1.0x - 0.2 の３次関数を学習するタスク<br>
 */
public class CurveFitting extends Task {

    /**
     * Number of training epochs; the loop runs epoch+1 passes, 0 through 3000, and an abort
     * overwrites this field with the last epoch index.
     */
    int epoch = 3000;
    int interval = 50;
    double initialCoef = 0.05;
    double eta = 0.1;

    /**
     * Each call of curveFitting increments this field, so the default 100 becomes 101 sample
     * points.
     */
    int dataNum = 100;
    int inNodeNum = 1;
    int midNodeNum = 8;
    int outNodeNum = 1;

    private MiddleLayer midLayer;
    private OutputLayer outLayer;
    private boolean intervalFlag = false;
    private long beginTime = 0L; // [msec] タスクの開始時刻
    private long finishTime = 0L; // [msec] タスクの終了時刻

    private long startTime = 0L; // [nsec] エポックの開始時刻
    private long endTime = 0L; // [nsec] エポックの終了時刻
    /**
     * Milliseconds for the latest epoch that measured above zero; an epoch measuring zero keeps
     * the previous value, and that value is still added to totalTime.
     */
    private double lapTime = 0.0f;
    private double totalTime = 0.0f; // [msec] 総時間

    PatternViewerLauncher patternViewerLauncher;
    PatternViewer patternViewer;
    DoubleTensor patternData;

    GraphViewerLauncher graphViewerLauncher;
    GraphViewer graphViewer;
    DoubleTensor graphData;

    public void runTask() {
        DJ._print("・タスク開始日時：",TimeStamp.getTimeFormated());
        beginTime = System.currentTimeMillis();

        // This 3×1 tensor only starts the pattern launcher; curveFitting replaces the field with a
        // 3×dataNum tensor and passes that one to updatePattern.
        patternData = DoubleTensor.DT.tensor(3, 1, 0.0);
        patternViewerLauncher = DJ.pattern(2, patternData);

        // グラフ用データ（x軸のための１カラム目は、動的に生成）
        graphData = DoubleTensor.DT.tensor(2, 1, 0.0);

        String[] dataName = {"squareError", "aveError"};
        // The two names match the two rows of graphData, which each interval fills with the last
        // sample's squared error and the epoch's average error.
        graphViewerLauncher = DJ.graph(epoch, interval, dataName, graphData);
        curveFitting();
    }

    /**
     * カーブフィッティングのタスク
     * 適当なデータを多層ニューラルネットに学習する
     */
    public void curveFitting() {

        DJ._print("CurveFitting.curveFitting() ==================");
        DJ.print("・パラメータ");
        DJ.print_(" initialCoef=", initialCoef);
        DJ.print_(", eta=", eta);
        DJ.print_(", epoch=", epoch);
        DJ.print_(", interval=", interval);
        DJ.print(", 学習データ数：", dataNum);
        // The extra point puts both ends on the grid: 101 points give a step of 2/100 = 0.02.
        dataNum++; // 範囲の両端の点を含めるため
        DJ._print("　各層のノード数");
        DJ.print_(", 入力層：", inNodeNum);
        DJ.print_(", 中間層：", midNodeNum);
        DJ.print(", 出力層：", outNodeNum);

        DJ._print("・入力データと教師データを作成");
        DoubleTensor inputData = DoubleTensor.DT.tensor(dataNum, 0.0);
        DoubleTensor polyData = DoubleTensor.DT.tensor(dataNum, 0.0);
        // 範囲は-1～+1で、学習データ数でデータを作成
        for (int i = 0; i < dataNum; i++) {
            // 入力データ
            double x = -1.0 + (2.0 / (dataNum - 1)) * i;
            // With dataNum 101, i=0 gives x=-1 and y=-1.8+0.2+1.0-0.2=-0.8, and i=100 gives x=1
            // and y=0.8.
            inputData.setElement(i, x);
            // 教師データ
            double y = 1.8 * x * x * x + 0.2 * x * x - 1.0 * x - 0.2;
            polyData.setElement(i, y);
        }
        // 学習データの配列インデックスをランダムでデータ制作
        ArrayList<Integer> indexList = DJ.permutationRandom(dataNum);

        //##### 初期設定
        // パターンビューア用のデータ配列を作成、入力値、出力値、教師値の３個で1セット
        patternData = DoubleTensor.DT.tensor(3, dataNum, 0.0);
        // 個々の入力データと教師データ
        DoubleTensor inData = DoubleTensor.DT.tensor(inNodeNum, 1);
        // inData and teachData are 1×1 tensors reused for every sample; forward stores the inData
        // reference in midLayer.x, so that layer reads whatever inData holds at the time.
        DoubleTensor teachData = DoubleTensor.DT.tensor(outNodeNum, 1);

        // ニューラルネットの各層の初期化
        DJ._print("・ニューラルネットの各層の初期化");
        // 入力は１個、隠れ層は8個、出力は１個
        midLayer = new MiddleLayer(inNodeNum, midNodeNum);
        // The middle weight is 8×1 and the output weight is 1×8, because rows follow a layer's own
        // nodes and columns follow its inputs.
        outLayer = new OutputLayer(midNodeNum, outNodeNum);

        // パターンビューア
        patternViewer = patternViewerLauncher.getPatternViewer();
        // グラフビューア
        graphViewer = graphViewerLauncher.getGraphViewer();


        // 学習時の補助用変数
        double xVal = 0.0, yVal = 0.0, teachVal = 0.0, eVal = 0.0;
        double squareError = 0.0, meanError = 0.0;
        //##### 学習開始
        DJ._print(" ##### ニューラルネットの学習開始 #####");
        for (int i = 0; i < (epoch+1); i++) {
            // With interval 50, i%50==49 marks epochs 49, 99, …, 2999; the final epoch 3000 is not
            // marked.
            intervalFlag = (i % interval) == (interval - 1);

            startTime = System.nanoTime();
            // 順序変更による、ランダム学習
            Collections.shuffle(indexList);
            for (int j = 0; j < dataNum; j++) {
                int index = indexList.get(j);
                // [1]入力データセット
                xVal = inputData.getElement(index);
                inData.setElement(0, 0, xVal);
                // [2]ニューラルネットの順方向計算
                midLayer.forward(inData);
                // midLayer.y is passed by reference, so outLayer.x aliases the middle layer's
                // output tensor.
                outLayer.forward(midLayer.y);
                // [3] 教師データセット
                teachVal = polyData.getElement(index);
                teachData.setElement(0,0, teachVal);
                // [4] 出力層の逆方向計算
                outLayer.backward(teachData);
                // [5] 逆方向の勾配情報dEdXが隣接層に送られる
                midLayer.backward(outLayer.dEdX);
                // [6] 各層での重みとバイアスの更新
                midLayer.update();
                // outLayer.backward must run before midLayer.backward, which consumes
                // outLayer.dEdX. The updates come after both passes, so every gradient uses the
                // weights from this sample's forward pass.
                outLayer.update();
                // [7] 誤差をカウント
                yVal = outLayer.y.getElement(0,0);
                eVal = yVal - teachVal;
                // Each sample overwrites squareError, so only the last shuffled sample's value
                // reaches the graph.
                squareError = eVal * eVal / 2; // ２乗誤差は/2した値を使う
                meanError += squareError; // エポック毎の平均値を使う
                // [8] 表示用にデータに蓄積しておく、１エポック内の全体データを有効化
                if (intervalFlag) {
                    // Column j follows the shuffled order, so the pattern columns are not sorted
                    // by x.
                    patternData.setElement(0, j, xVal);
                    patternData.setElement(1, j, yVal);
                    patternData.setElement(2, j, teachVal);
                }
            } // データループの終了
            // meanError holds the sum over all dataNum samples and must be reset before the next
            // epoch adds to it.
            double aveError = meanError / dataNum; // エポック毎の平均誤差
            meanError = 0.0; // 初期化

            endTime = System.nanoTime();
            double lapTime_= (endTime - startTime) / 1000000.0; // [msec]
            if(lapTime_ > 0.0) lapTime = lapTime_;
            totalTime += lapTime;


            if (intervalFlag) {
                DJ._print_(" i=" + i);
                // When a launcher still returns null, the viewer update is skipped and the lookup
                // is retried at the next interval.
                if(patternViewer == null) patternViewer = patternViewerLauncher.getPatternViewer();
                if (patternViewer != null) patternViewer.updatePattern(patternData);

                if(graphViewer == null) graphViewer = graphViewerLauncher.getGraphViewer();
                if (graphViewer != null) {
                    // グラフデータの更新
                    graphData.setElement(0, 0, squareError);
                    graphData.setElement(1, 0, aveError);
                    graphViewer.updateGraph(i, graphData);
                }
                DJ.print_(", lapTime = " + lapTime + "[msec]");
                // synchronizedによる同期化
                synchronized (this) {
                    try {
                        wait(1); // 1msecの待ち合わせ、メインウィンドウに操作の処理のため
                        // When paused, the thread waits on this object until it is notified. An
                        // InterruptedException is only printed, and training continues.
                        if(pauseFlag) wait(); // Threadが一旦停止状態になって、notify()での通知を待つ
                    } catch (InterruptedException e) {
                        DJ.print("***** ERROR ***** CurveFitting.\n Exception occur in wait(sleepTime):" + e.toString());
                    }
                }
            }
            if(abortFlag){
                DJ._print("##### Abort action requested");
                // Setting epoch to i makes the next i++ fail the loop test (i < epoch+1), so this
                // epoch is the last. The summary below reports this index and divides by the
                // epoch+1 passes run.
                epoch = i; // for文を抜けるためにepoch値を変更
            }
        } // epoch毎のループ
        DJ._print(" End of all epoch ---------------");
        DJ._print("・各層の変数の最終値");
        DJ.print(" Last epoch = ", epoch);
        DJ._print("　中間層のバイアスと重み");
        DJ.print(" midLayer.bias", midLayer.bias);
        DJ.print(" midLayer.weight", midLayer.weight);
        DJ._print("　出力層のバイアスと重み");
        DJ.print("outLayer.bias", outLayer.bias);
        DJ.print("outLayer.weight", outLayer.weight);
        DJ._print_("・総実行時間：" + (totalTime / 1000.0) + " [sec]");
        // After a full run this divides by 3001 passes; after an abort epoch equals the last
        // index, so epoch+1 is again the number of passes.
        double aveTime = totalTime / (epoch + 1);
        DJ.print(", 平均実行時間：" + aveTime + " [msec/epoch]");
        DJ.print_("・タスク終了日時：", TimeStamp.getTimeFormated());
        finishTime = System.currentTimeMillis();
        DJ.print(", タスク処理時間：" + ((finishTime - beginTime) / 1000.0) + " [sec]");
    }

    /**
     * ニューラルネットの各層の基底クラス。
     * 個々の入力値、出力値は計算の枠組みから、（スカラー）ではなくDoubleTensorとする
     */
    private class NeuralLayer {
        int preNodeNum; // 前の層の入力値の個数
        int ownNodeNum; // 自身の層の変数（出力値、バイアス値など）の個数
        /**
         * The constructor allocates x, but forward replaces it with the caller's tensor, so
         * backward uses the tensor from the latest forward call.
         */
        DoubleTensor x; // 入力信号
        DoubleTensor y; // 出力信号
        DoubleTensor u; // 線形和、誤差逆伝搬の時の再利用のため、中間結果uを保存
        DoubleTensor u_; // 線形和、誤差逆伝搬の時の再利用のため、中間結果u_を保存
        DoubleTensor bias; // バイアス値
        DoubleTensor weight; // 重み係数
        DoubleTensor dEdU; // 各ノードの出力値とバイアス値による予測誤差、隣接層間の勾配情報
        DoubleTensor dEdX; // 隣接層間の、勾配情報を伝達する
        DoubleTensor dEdB; // 予測誤差によるバイアス値の修正量
        DoubleTensor dEdW; // 予測誤差による重みの修正量
        // 逆伝搬の時の転置用の補助データ
        DoubleTensor x_T;
        DoubleTensor weight_T;

        protected NeuralLayer(int preNodeNum, int ownNodeNum) {
            this.preNodeNum = preNodeNum;
            this.ownNodeNum = ownNodeNum;
            // 入力データと出力データ
            x = DoubleTensor.DT.tensor(preNodeNum, 1);
            y = DoubleTensor.DT.tensor(ownNodeNum, 1);
            // 線形和の中間結果をu, u_に保存
            u = DoubleTensor.DT.tensor(ownNodeNum, 1);
            u_ = DoubleTensor.DT.tensor(ownNodeNum, 1);
            // バイアス値と重み係数
            bias = DoubleTensor.DT.gaussianRandom(ownNodeNum, 1, initialCoef);
            // With weight shaped ownNodeNum×preNodeNum, weight·x yields an ownNodeNum×1 column
            // that matches bias.
            weight = DoubleTensor.DT.gaussianRandom(ownNodeNum, preNodeNum, initialCoef);
            // 予測誤差の勾配
            dEdU = DoubleTensor.DT.tensor(ownNodeNum, 1);
            dEdX = DoubleTensor.DT.tensor(preNodeNum, 1);
            dEdB = DoubleTensor.DT.tensor(ownNodeNum, 1);
            dEdW = DoubleTensor.DT.tensor(ownNodeNum, preNodeNum);

            x_T = DoubleTensor.DT.tensor(1, preNodeNum);
            weight_T = DoubleTensor.DT.tensor(preNodeNum, ownNodeNum);
        }

        /**
         * Plain gradient descent: each bias and weight moves by -eta times its gradient. For
         * example, with eta 0.1 and dEdW 0.3, a weight drops by 0.03. This must follow backward,
         * which sets dEdB and dEdW.
         */
        protected void update() {
            for (int i = 0; i < ownNodeNum; i++) {
                double bias_ = bias.getElement(i, 0);
                double dEdB_ = dEdB.getElement(i, 0);
                bias_ = bias_ - eta * dEdB_; // dEdBはdEdUと同じ値
                bias.setElement(i, 0, bias_);
                for (int j = 0; j < preNodeNum; j++) {
                    double weight_ = weight.getElement(i, j);
                    double dEdW_ = dEdW.getElement(i, j);
                    weight_ = weight_ - eta * dEdW_;
                    weight.setElement(i, j, weight_);
                }
            }
        }
    }//NeuralLayer

    /**
     * 中間層のクラス  速度優先にしたい場合は、DoubleTensorクラスを使わないのがいいかも
     */
    private class MiddleLayer extends NeuralLayer {

        private MiddleLayer(int preNodeNum, int ownNodeNum) {
            super(preNodeNum, ownNodeNum);
        }

        /**
         * 順方向計算のメソッド
         * @param x
         */
        private void forward(DoubleTensor x) {
            this.x = x;
            // For the middle layer this is 8×1 times 1×1, giving eight linear sums before bias and
            // sigmoid.
            u_.dot(weight, x);
            u.add(u_, bias);
            y.sigmoid(u);
        }

        /**
         * 逆方向計算のメソッド、伝播する勾配を計算する
         * @param dEdY
         */
        private void backward(DoubleTensor dEdY) {

            // 出力値yとdEdYからシグモイド部分の勾配伝播
            // yとdEdYが分かっているなら、uの再計算の必要はない
            dEdU.diffSigmoid(y, dEdY); // uの再計算を回避

            // バイアス値と重み係数の勾配（予測コスト）
            // 行列計算は、結構重い
            x_T.transpose(x);
            // The sigmoid derivative can be written from y alone, so dEdU needs no stored u. dEdU
            // (8×1) times x transposed (1×1) gives dEdW in the weight's 8×1 shape.
            dEdW.dot(dEdU, x_T);
            // dEdB becomes the same tensor as dEdU, not a copy, so update reads dEdU's current
            // contents.
            dEdB = dEdU;

            // 入力値の勾配（次に働く隣接層の方に伝播している）
            weight_T.transpose(weight);
            // Weight transposed (1×8) times dEdU (8×1) gives a 1×1 gradient for the layer input.
            dEdX.dot(weight_T, dEdU);
        }
    }//MiddleLayer


    /**
     * 出力層のクラス  速度優先にしたい場合は、DoubleTensorクラスを使わないのがいいかも
     */
    private class OutputLayer extends NeuralLayer {
        private OutputLayer(int preNodeNum, int ownNodeNum) {
            super(preNodeNum, ownNodeNum);
        }

        /**
         * 順方向計算のメソッド
         * @param x
         */
        private void forward(DoubleTensor x) {
            this.x = x;
            u_.dot(weight, x);
            u.add(u_, bias);
            // The output is linear, so y becomes the same tensor as u, and dEdU equals dEdY.
            y = u; // そのまま出力
        }

        /**
         * 逆方向計算のメソッド、伝播する勾配を計算する
         * @param teacher
         */
        private void backward(DoubleTensor teacher) {
            // 出力値yと教師値から、勾配伝播
            double y_ = y.getElement(0, 0);
            double t_ = teacher.getElement(0, 0);
            // For E = e²/2, dE/dy is y - t. For example, y=0.5 and t=0.8 give e=-0.3. Only element
            // (0,0) is read, so this relies on a single output node.
            double e = y_ - t_;
            dEdU.setElement(0,0, e);

            // バイアス値と重み係数の勾配（予測コスト）
            // 行列計算は、結構重い
            dEdB = dEdU;
            x_T.transpose(x);
            dEdW.dot(dEdU, x_T);

            // 入力値の勾配（次に働く隣接層の方に伝播している）
            weight_T.transpose(weight);
            // Weight transposed (8×1) times dEdU (1×1) gives the 8×1 dEdX that midLayer.backward
            // receives as dEdY.
            dEdX.dot(weight_T, dEdU);
        }
    } //OutputLayer

} //クラスの終わり
