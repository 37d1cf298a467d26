/*
 * Trains a fully connected network with two ReLU hidden layers and a softmax output to sort 8×8
 * images into 10 classes, reading pixels and labels from text files. imageRecognition normalizes
 * the pixels, builds one-hot targets and splits shuffled image indices 2:1 into learning and trial
 * sets. Each epoch it runs forward, backward and, on every batchNum-th sample, update for each
 * learning sample, and evaluates one trial sample alongside each early step. Every interval epochs
 * it pushes outputs and error curves to the viewers and checks the pause and abort flags. The
 * inner layer classes read this object's trialFlag, dropOutRate, eta and initialCoef, and forward,
 * backward and update need the static layer fields set in imageRecognition.
 */
package task;

import java.util.ArrayList;
import java.util.Collections;

import tensor.DoubleTensor;
import tensor.IntegerTensor;
import tensor.Tensor;

import util.DJ;
import util.TimeStamp;

import view.GraphViewer;
import view.GraphViewerLauncher;
import view.PatternViewer;
import view.PatternViewerLauncher;

public class ImageRecognition extends Task {
    /**
     * Read by the layers during both forward and backward: when true they scale by thinOutTensor,
     * otherwise by the random dropOutTensor mask, so it must be set before each forward call.
     */
    private boolean trialFlag;
    // パラメータ
    int  epoch=300;		//エポック数の指定
    /**
     * update runs when j%batchNum==0, so within an epoch it fires at samples j=0, 20, 40 and so
     * on.
     */
    int  batchNum  = 20;// バッチ数
    /**
     * Reporting epochs are those with i%interval==0, e.g. 0, 5, 10 for interval=5.
     */
    int  interval  = 5; // 学習経過をグラフ化する回数間隔
    double  initialCoef = 0.10;// 重みとバイアス初期値の係数
    double  eta = 0.01;		//学習係数

    /**
     * Drives getDropOut for the training masks, and 1-dropOutRate (0.7 here) is the fixed scale
     * used when trialFlag is set.
     */
    double dropOutRate=0.3;

    // 入力画像のサイズ
    int inImageHight=8; // 0 - 7
    int inImageWidth=inImageHight;
    /**
     * 8×8 gives 64, which must equal the number of pixel columns in each input row copied by
     * transposeRow.
     */
    int inNodeNum = inImageHight*inImageWidth;
    int midNodeNum = 64;// 中間層ニューロン数
    /**
     * Fixes the one-hot row count, so every label in the target file must lie in 0..9 to index a
     * row.
     */
    private final int outNodeNum = 10;// 出力層ニューロン数

    // ニューロンの作成
    static MiddleLayer midLayer0, midLayer1;
    static OutputLayer outLayer;

    // グラフ処理用など
    private boolean intervalFlag=false;

    // 実行時間計測
    private long beginTime=0; // タスク開始時間
    private long finishTime=0;// タスク終了時間
    private long startTime=0;
    private long endTime=0;
    /**
     * In milliseconds, from System.nanoTime differences divided by 1,000,000.
     */
    private double lapTime=0;		// 1ループ実行時間
    private double totalTime=0;		// 総実行時間

    // ビュワーを接続
    PatternViewerLauncher patternViewerLauncher;
    PatternViewer patternViewer;
    DoubleTensor patternData0, patternData1;
    GraphViewerLauncher graphViewerLauncher;
    GraphViewer graphViewer;
    DoubleTensor graphData;


    @Override
    public void runTask(){
        // 開始時間を表示
        DJ._print("・タスク開始日時：",TimeStamp.getTimeFormated());
        beginTime = System.currentTimeMillis();

        // ViewerLauncherに渡すデータの準備
        patternData0 = DoubleTensor.DT.tensor(1, outNodeNum,2,0.0);
        // Sized like one input image; refilled from inData by reshape at each report.
        patternData1 = DoubleTensor.DT.tensor(inImageHight, inImageWidth, 0.0);
        // Viewers are launched here, before training starts, so later code fetches them from the
        // launchers and allows for them not being ready yet.
        patternViewerLauncher =DJ.pattern(5, patternData0,1,patternData1);
        graphData= DoubleTensor.DT.tensor(4,1,0.0);
        // The order of these names matches graphData rows 0 to 3 filled at each report.
        String[] dataName={"LearnError","LearnEntropy","TrialError","TrialEntropy"};
        // The launcher receives epoch as it is now, so a later abort that lowers epoch does not
        // reach it.
        graphViewerLauncher =DJ.graph(epoch,interval,dataName, graphData);

        imageRecognition();
    }
    public void imageRecognition(){
        DJ._print("ImageRecognition.imageRecognition() ==========================");

        // パラメータの確認
        DJ._print("・パラメータ");
        DJ.print_(" 重みとバイアスの初期値係数:initialCoef=",initialCoef);
        DJ.print_(", 学習係数:eta=",eta);
        DJ.print(", エポックの回数:epoch=",epoch);
        DJ.print_(" バッチ数:batchNum=",batchNum);
        DJ.print_(", ドロップ・アウト率:dropOutRate=",dropOutRate);
        DJ.print(", 経過表示間隔:interval=",interval);
        DJ._print("　各層のノード数");
        DJ.print_(" 入力層ノード数:inNodeNum=",inNodeNum);
        DJ.print_(", 中間層ノード数:midNodeNum=",midNodeNum);
        DJ.print(", 出力層ノード数:outNodeNum=", outNodeNum);

        // 入力画像をファイルから読み込む
        DJ._print("・入力画像をファイルから読込");
        DJ.print(" AlvaNor/resorce/input_image.txt, コンマ区切り, 1797[枚]×64[画素]");
        // One row per image and one column per pixel, so DIM_1ST counts images and DIM_2ND counts
        // pixels.
        DoubleTensor inputImage=DoubleTensor.DT.loadtxt("input_image.txt");
        int inputImageNum=inputImage.getLength(Tensor.DIM_1ST);
        int imageElementNum=inputImage.getLength(Tensor.DIM_2ND);
        DJ.print(" 入力画像の枚数inputImage.getLength(DIM_1ST)="+inputImageNum );
        DJ.print(" 入力画像の画素数inputImage.getLength(DIM_2ND)="+imageElementNum);
        // 入力画像の平均値、標準偏差を確認
        double average=inputImage.average();
        double stdDev=inputImage.stdDev();
        DJ.print(" 入力画像データの平均average = inputImage.average(): average=",average );
        DJ.print(" 標準偏差stdDev = inputImage.stdDev(): stdDev=",stdDev );

        // 　入力画像の正規化
        DJ._print("・入力画像データの正規化, 平均=0, 標準偏差=1");
        // Only the normalized copy feeds the network; the raw tensor is used just for the
        // statistics printed above.
        DoubleTensor inputImageStd = inputImage.normalize();
        // 正規化されたデータの確認
        double averageNomal=inputImageStd.average();
        double stdDevNomal=inputImageStd.stdDev();
        DJ.print_(" 正規化された入力画像データの平均=",averageNomal );
        DJ.print(", 標準偏差=",stdDevNomal );


        // 正解データ文字列をファイルから読み込む
        DJ._print("・正解文字列をファイルから読込");
        DJ.print(" AlvaNor/resorce/target_text.txt, 整数一桁, コンマ区切り, 1797[文字]");
        // Read as a single row, where element (0, i) is the label of image i, so it must have as
        // many entries as inputImage has rows.
        IntegerTensor targetText=IntegerTensor.IT.loadtxt("target_text.txt");
        int targetNum=targetText.getLength(Tensor.DIM_2ND);
        DJ.print(" 正解文字列の長さ:targetNum=",targetNum);

        // one-hot表現で正解
        DJ._print("・正解データをone-hot表現で生成, 10[行]×1797[列]");
        // Column i is image i's target, e.g. label 3 for image 7 sets row 3 of column 7 to 1.0 and
        // leaves the other nine rows 0.0.
        DoubleTensor correctData=DoubleTensor.DT.tensor(outNodeNum, targetNum, 0.0);
        for(int i=0; i<targetNum; i++) {
            int j=targetText.getElement(0, i);
            correctData.setElement(j, i, 1.0);
        }


        // ランダムなインデックスの生成
        DJ._print("・ランダムなインデックスを生成, 1797[個]");
        DJ.print(" ランダム・インデックス数:inputImageNum=", inputImageNum);
        ArrayList<Integer> randomIndexList = DJ.permutationRandom(inputImageNum);
        int randomListNum = randomIndexList.size();
        DJ.print(" ランダム・リスト長:ranListNum=",randomListNum);

        // ランダムなインデックスを2:1で学習用と試行用に振り分け
        DJ.print(" ランダムなインデックスを2:1で学習用と試行用に割り振り");
        ArrayList<Integer> learnIndexList = new ArrayList<>();
        ArrayList<Integer> trialIndexList = new ArrayList<>();
        // Positions 0, 3, 6, ... go to the trial set and the rest to learning; for 1797 images
        // that gives 599 trial and 1198 learning indices.
        for (int i=0; i<randomListNum; i++) {
            if (i%3 != 0) learnIndexList.add(randomIndexList.get(i));
            else          trialIndexList.add(randomIndexList.get(i));
        }
        int learnNum = learnIndexList.size();
        int trialNum = trialIndexList.size();
        DJ.print_(" 学習用データ数:learnNum=",learnNum );
        DJ.print(", 試行用データ数:trialNum=",trialNum );


        // ニューラルネットワークの入力, 教師データ用
        DJ._print("学習データ用テンソル");
        // One column vector reused for every sample; midLayer0 keeps a reference to it as x, so
        // backward must follow the forward that filled it with no transposeRow in between.
        DoubleTensor inData= DoubleTensor.DT.tensor(inNodeNum, 1);
        DJ._print("教師データ用テンソル");
        DoubleTensor teachData= DoubleTensor.DT.tensor(outNodeNum, 1);

        // ニューラルネットの各層の初期化
        DJ._print("・ニューラルネットワークの各層の初期化");
        // Sizes chain as 64 to 64 to 64 to 10, each layer's own count being the next one's input
        // count.
        midLayer0= new MiddleLayer(inNodeNum, midNodeNum);
        midLayer1= new MiddleLayer(midNodeNum, midNodeNum);
        outLayer = new OutputLayer(midNodeNum, outNodeNum);

        // ビュワーの接続
        patternViewer = patternViewerLauncher.getPatternViewer();
        graphViewer =graphViewerLauncher.getGraphViewer();


        // メインループ　========================== main loop of neural network
        int trialCount=0;
        int correctCount=0;
        // A trial sample counts as correct when the softmax output at its true label is at least
        // 0.5, so a single winning output below 0.5 still counts as wrong.
        double correctLevel=0.5;// 正解とみなすレベル
        DJ._print(" ##### ニューラルネットワークの学習開始 #####");
        // Setting epoch to i+1 on abort ends this loop after the current pass, because i+1 < i+1
        // is false. The final average time is then divided by those i+1 epochs run.
        for (int i=0; i<epoch ; i++){
            intervalFlag = i%interval == 0;
            startTime=System.nanoTime();
            // 学習データと試行データのインデックスシャッフル
            Collections.shuffle(learnIndexList);
            Collections.shuffle(trialIndexList);

            // 1エポック中の2乗和誤差, クロスエントロピー誤差の合計を0として初期化
            double learnErrorSum=0;
            double learnEntropySum=0;
            double trialErrorSum=0;
            double trialEntropySum=0;

            // 試行出力配列 patternViewerLauncherに渡す配列(1エポックごと)初期化, クリア
            patternData0 = DoubleTensor.DT.tensor(trialNum, outNodeNum,2,0.0);

            // 1エポック中のバッチ処理
            for (int j=0; j<learnNum; j++) {
                // ====== 学習部分 =====================
                trialFlag=false; // ドロップアウト
                // 学習データの番号
                int learnIndex = learnIndexList.get(j);
                inData.transposeRow(inputImageStd, learnIndex); // 取り出して入力

                // 順伝播（入力から出力）
                forward(inData);

                // 正解データで誤差計算
                teachData.getColumn(correctData, learnIndex);// 正解
                // Uses outLayer.y from the forward pass just made, then chains the gradients down
                // through both middle layers.
                backward(teachData);

                // バッチ処理が溜まったら1回、重みとバイアスを更新
                if(j%batchNum==0) update();

                //  2乗和誤差, クロスエントロピー誤差の計算
                learnErrorSum += getSquareError(outLayer.y, teachData);
                learnEntropySum += getEntropyError(outLayer.y, teachData);

                // ====== 試行データによる評価 ====================
                // ドロップアウトしない, trailNum < learnNumだから
                if (j<trialNum) {
                    // No backward follows this forward pass, so the layer state it leaves is
                    // overwritten by the next learning sample's forward.
                    trialFlag=true; // ドロップアウトしない

                    int trialIndex = trialIndexList.get(j);
                    inData.transposeRow(inputImageStd, trialIndex); // 取り出して入力
                    // 順伝播（入力から出力）
                    forward(inData);
                    // 正解データの取り出し
                    teachData.getColumn(correctData, trialIndex);// 正解

                    // 　2乗和誤差, クロスエントロピー誤差の計算
                    trialErrorSum += getSquareError(outLayer.y, teachData);
                    trialEntropySum += getEntropyError(outLayer.y, teachData);

                    // パターン表示, 正解率計算
                    if(intervalFlag) {
                        // 出力データを格納
                        for(int k=0; k<outNodeNum; k++) {
                            patternData0.setElement(j, k, 0, outLayer.y.getElement(k, 0));// 出力
                            patternData0.setElement(j, k, 1, teachData.getElement(k, 0));// 正解
                        }

                        // 正解率計算
                        trialCount++;
                        // The raw label indexes outLayer.y directly, which is the same row that is
                        // set in the one-hot column.
                        int correctNumber=targetText.getElement(0, trialIndex);
                        double output=outLayer.y.getElement(correctNumber, 0);
                        if (output >= correctLevel){correctCount++;}
                    }
                    trialFlag=false;
                } // if (j<trialNum)
                // ====== 試行データによる評価 ここまで ====================

            } // for (int j=0; j<learnNum; j++)
            // 平均2乗誤差平方根
            double learnErrorVal=Math.sqrt(learnErrorSum/learnNum);

            // 平均クロスエントロピ誤差
            double learnEntropyVal=learnEntropySum/learnNum;

            // 平均2乗誤差平方根
            double trialErrorVal=Math.sqrt(trialErrorSum/trialNum);

            // 平均クロスエントロピ誤差
            double trialEntropyVal=trialEntropySum/trialNum;

            // lap time
            endTime=System.nanoTime();
            double lapTime_ = (endTime-startTime)/1000000.0;
            // A non-positive difference keeps the previous lap value instead, so totalTime still
            // grows by a positive amount.
            if(lapTime_ > 0) lapTime=lapTime_;
            totalTime+=lapTime; // 総時間


            // 経過処理
            if(intervalFlag) {
                DJ._print_(" i="+i);
                // 正解率
                double correctRatio=(double)correctCount/trialCount*100.;
                DJ.print_(", 正答比率:correctRatio=", correctRatio +" %");
                trialCount=0; correctCount=0;	// その後に備えて初期化

                // 入力データと出力データの表示
                patternData1.reshape(inData);
                if(patternViewer == null) patternViewer = patternViewerLauncher.getPatternViewer();
                if(patternViewer != null) patternViewer.updatePattern(patternData0, patternData1);

                // グラフの表示
                graphData.setElement(0, 0, learnErrorVal);
                graphData.setElement(1, 0, learnEntropyVal);
                graphData.setElement(2, 0, trialErrorVal);
                graphData.setElement(3, 0, trialEntropyVal);
                if(graphViewer == null) graphViewer = graphViewerLauncher.getGraphViewer();
                if(graphViewer != null) graphViewer.updateGraph(i, graphData);


                DJ.print_(", lapTime = "+lapTime +"[msec]");

                /* スレッドのサスペンド（中断） */
                Tensor.setStopCheckFlag(); //フラッグ を true にする
                // wait needs this object's monitor; wait(1) yields for about a millisecond, and
                // when pauseFlag is set wait() blocks until another thread calls notify on this
                // object.
                synchronized(this) {
                    try {
                        wait(1);
                        if(pauseFlag) wait(); // サスペンド実行
                    } catch (InterruptedException e) {
                        DJ.print("***** ERROR ***** ImageRecognition."
                                + "\n Exception occur in wait(sleepTime):"+e.toString());
                    }
                } // スレッド中断ここまで
                // ボタンが押されるとここに来る。
            } // if(intervalFlag)

            if (abortFlag) {
                DJ._print("##### Abort action requested");
                // The loop ends after this epoch, and the average time below divides by the number
                // of epochs actually run.
                epoch=i+1; // エポック記録
            }
        } // for (int i=0; i<epoch; i++)
        // ==================== End of main loop ===============
        DJ._print(" End of all epoch -------------------------------------------");

        // 学習が行われているかを抽出サンプルで表示
        DJ._print(" 抽出サンプルによる学習効果の検証 ----------------------------");
        // The thinned, non-random scaling is used so these printed outputs are repeatable.
        trialFlag=true; // ドロップアウトしない
        for(int j=0; j<outNodeNum; j++) {

            DJ._print("抽出サンプル:"+j);
            // Takes the first 10 indices of the last-shuffled trial list, so it needs at least
            // outNodeNum trial samples; j counts samples and is not a digit.
            int trialIndex = trialIndexList.get(j);

            // 正解文字を表示
            int correctDigit=targetText.getElement(0, trialIndex);
            DJ.print("正解文字:correctDigit=",correctDigit);

            // 学習結果で予測
            inData.transposeRow(inputImageStd, trialIndex); // 取り出して入力
            forward(inData); // 順伝播（入力から出力）
            DJ.print("試行出力:outLayer.y=",outLayer.y);

        } // 抽出サンプルによる学習効果検証ここまで
        trialFlag=false; // ドロップアウト

        DJ._print(" End of leraning ==============================================");

        // 経過時間の表示
        DJ._print_("・総実行時間：" + (totalTime/1000.) +" [sec]");
        // Average per-epoch time in milliseconds, since totalTime sums the millisecond lap times.
        double aveTime=totalTime/epoch;
        DJ.print(", 平均実行時間：" + aveTime +" [msec/epoch]");
        DJ.print_("・タスク終了日時：",TimeStamp.getTimeFormated());
        finishTime=System.currentTimeMillis();
        DJ.print(", タスク処理時間：" +(finishTime-beginTime)/1000. +" [sec]");
    }

    // 順伝播
    private void forward(DoubleTensor x) {
        // Each layer stores its input by reference, so midLayer1.x is midLayer0.y and outLayer.x
        // is midLayer1.y.
        midLayer0.forward(x); // 入力から中間層更新
        midLayer1.forward(midLayer0.y);// 中間層から中間層更新
        outLayer.forward(midLayer1.y); // 中間層から出力層更新
    }
    // 逆伝播
    private void backward(DoubleTensor teach) {
        // Runs in the reverse of forward's order, each layer passing its dEdX to the layer below
        // as that layer's dEdY.
        outLayer.backward(teach); // 正解データで出力層から逆更新
        midLayer1.backward(outLayer.dEdX);// 出力層から中間層更新
        midLayer0.backward(midLayer1.dEdX);// 中間層から中間層更新
    }
    // 重みとバイアスをバッチ学習でまとめて更新
    private void update() {
        // All three layers update together, and each also draws a new drop-out mask, so one mask
        // covers every sample between two updates.
        midLayer0.update();
        midLayer1.update();
        outLayer.update();
    }
    // 2乗和誤差
    private double getSquareError(DoubleTensor y, DoubleTensor teach) {
        // Plain sum with no halving, e.g. outputs (0.8, 0.2) against target (1, 0) give 0.04+0.04
        // = 0.08.
        double sum=0;
        int nodeNum=y.getLength(Tensor.DIM_1ST);
        // 各ノード
        for (int k=0; k<nodeNum; k++) {
            double yVal=y.getElement(k, 0);
            double teachVal=teach.getElement(k, 0);
            double deff=yVal-teachVal;
            sum+=deff*deff;// ノード二乗和
        }
        return sum;
    }
    // 交差エントロピー
    private double getEntropyError(DoubleTensor y, DoubleTensor teach) {
        double sum=0;
        int nodeNum=y.getLength(Tensor.DIM_1ST);
        // 各ノード
        for (int k=0; k<nodeNum; k++) {
            double teachVal=teach.getElement(k, 0);
            double yVal=y.getElement(k, 0);
            // The 1e-7 keeps log finite when an output is 0; with one-hot targets only the true
            // node adds, e.g. y=0.8 gives about 0.223.
            sum-=teachVal*Math.log(yVal+1e-7);// ノードの和
        }
        return sum;
    }


    // ============ 各レイヤーごとのニューロン ============================
    private class NeuralLayer {

        int preNodeNum; // Previous node number
        int ownNodeNum; // Own node number

        DoubleTensor x; // xはxベクトル
        DoubleTensor y; // yはyベクトル
        DoubleTensor u; // uベクトル
        DoubleTensor u_;// biasを加える前の中間値
        DoubleTensor bias;// biasベクトル
        DoubleTensor weight; // 入力から出力への重み係数行列
        /**
         * hBias and hWeight are passed to adaGrad with the gradient sums at each update; they
         * start at 1e-8, not zero.
         */
        DoubleTensor hBias;
        DoubleTensor hWeight;

        DoubleTensor dEdU; // dEdUベクトル
        DoubleTensor dEdX; // dEdXベクトル
        DoubleTensor dEdB;// dEdBベクトル
        DoubleTensor dEdW; // dEdW行列
        DoubleTensor dEdB_sum; // 各バッチの合計biasの累算
        DoubleTensor dEdW_sum; // dEdW累算行列

        DoubleTensor dropOutTensor;
        DoubleTensor thinOutTensor;

        // Layer内部作業用インスタンス
        DoubleTensor x_T ; //　xベクトルの転置
        DoubleTensor weight_T; // 重み係数ベクトルの転置
        DoubleTensor sqrtB;

        // Constructor クラスインスタンスの構成, Field のインスタンス化
        protected NeuralLayer(int preNodeNum, int ownNodeNum) {
            this.preNodeNum = preNodeNum;
            this.ownNodeNum = ownNodeNum;

            // xはxベクトル
            x=DoubleTensor.DT.tensor(preNodeNum, 1);
            y=DoubleTensor.DT.tensor(ownNodeNum,1);
            u=DoubleTensor.DT.tensor(ownNodeNum,1);
            u_=DoubleTensor.DT.tensor(ownNodeNum,1);
            // Weights and biases start from gaussianRandom called with initialCoef, with weight
            // rows indexed by this layer's nodes and columns by the previous layer's.
            bias= DoubleTensor.DT.gaussianRandom(ownNodeNum, 1, initialCoef);
            weight= DoubleTensor.DT.gaussianRandom(ownNodeNum, preNodeNum, initialCoef);
            hBias=DoubleTensor.DT.tensor(ownNodeNum, 1, 1e-8);
            hWeight=DoubleTensor.DT.tensor(ownNodeNum,preNodeNum, 1e-8);

            dEdU=DoubleTensor.DT.tensor(ownNodeNum, 1);
            dEdX=DoubleTensor.DT.tensor(preNodeNum,1);
            dEdB=DoubleTensor.DT.tensor(ownNodeNum,1);
            dEdW=DoubleTensor.DT.tensor(ownNodeNum,preNodeNum);
            dEdB_sum=DoubleTensor.DT.tensor(ownNodeNum, 1); // 各バッチの合計biasの累算
            dEdW_sum=DoubleTensor.DT.tensor(ownNodeNum,preNodeNum); // dEdW累算行列

            // Starts as all ones and then gets a mask from getDropOut, so training has a mask from
            // the very first sample.
            dropOutTensor=DoubleTensor.DT.tensor(ownNodeNum, 1, 1.0);
            dropOutTensor.getDropOut(dropOutRate);
            thinOutTensor=DoubleTensor.DT.tensor(ownNodeNum, 1, 1-dropOutRate);

            // Layer内部作業用インスタンス
            x_T=DoubleTensor.DT.tensor(1, preNodeNum); //　xベクトルの転置
            weight_T= DoubleTensor.DT.tensor(preNodeNum, ownNodeNum); // 重み係数ベクトルの転置
            sqrtB=DoubleTensor.DT.tensor(ownNodeNum,1);

            DJ._print_(" preNodeNum = ",preNodeNum);
            DJ.print(", ownNodeNum = ",ownNodeNum);
        }

        // 重みを更新
        protected void update() {
            // 各バッチの合計bias, 重みの累算を入れて更新
            bias.adaGrad(dEdB_sum, hBias, eta);
            weight.adaGrad(dEdW_sum, hWeight, eta);

            // ドロップアウト行列を更新
            dropOutTensor.getDropOut(dropOutRate);

        }
    } // private class NeuralLayer {

    private class MiddleLayer extends NeuralLayer {
        // コンストラクタ
        private MiddleLayer(int preNodeNum, int ownNodeNum) {
            super(preNodeNum,ownNodeNum);
        }

        // 順伝播
        private void forward(DoubleTensor x) {
            // Keeps a reference to the caller's tensor, not a copy, so backward reads whatever
            // that tensor holds at the time.
            this.x=x;// 入力切り替え
            u_.dot(weight, x); // 重み行列と入力xベクトル積
            u.add(u_, bias);   // その後, biasを加える
            // u に ReLU を適用して y に格納
            for (int i=0; i<ownNodeNum; i++) {
                double eleU=u.getElement(i, 0);
                // ReLU: values of 0 or below become 0.0, e.g. u=(-0.3, 0.5) gives y=(0.0, 0.5).
                if (eleU<=0) y.setElement(i, 0, 0.0);
                else	 y.setElement(i, 0, eleU);
            }
            // The same choice of mask is repeated in backward, so the gradient is scaled the same
            // way as the output was.
            if(trialFlag) y.mul(y, thinOutTensor);
            else y.mul(y, dropOutTensor);
        }

        private void backward(DoubleTensor dEdY) {
            // dEdY is the dEdX from the layer above.
            dEdU.diffReLU(u, dEdY); // dEdYを基に, dEdUを逆伝播

            if(trialFlag) dEdU.mul(dEdU, thinOutTensor);
            else dEdU.mul(dEdU, dropOutTensor);

            // x を転置して x_T に格納
            x_T.transpose(x);
            dEdW.dot(dEdU, x_T);
            // Makes dEdB refer to the same tensor as dEdU, so the tensor allocated for dEdB in the
            // constructor is not used after this.
            dEdB=dEdU; // biasはdEdUそのもの
            // weight を逆伝播用に転置しておく
            weight_T.transpose(weight);
            // This transpose-and-multiply result becomes dEdY for the layer below.
            dEdX.dot(weight_T, dEdU); // W_T と dEdU のdot積
            // バッチ分の勾配を累算
            dEdB_sum.add(dEdB_sum, dEdB); // dEdB行列を累算
            // Sums are added to on every backward call and are read by update through adaGrad.
            dEdW_sum.add(dEdW_sum, dEdW); // dEdW行列を累算
        }
    } // private class MiddleLayer extends NeuralLayer

    private class OutputLayer extends NeuralLayer {
        // コンストラクタ
        private OutputLayer(int preNodeNum, int ownNodeNum) {
            super(preNodeNum,ownNodeNum);
        }
        // 順伝播
        private void forward(DoubleTensor x) {
            this.x=x;	// 入力切り替え
            u_.dot(weight, x);// 重み行列と入力xベクトル積
            // Same affine step as the middle layer, but with no drop-out scaling, so softmax sees
            // every node.
            u.add(u_, bias);  // その後, biasを加える
            // u値からsoftmax関数をyに適用
            y.softmax(u);
        }

        private void backward(DoubleTensor teacher) {
            // Softmax combined with cross-entropy gives a gradient of output minus target, e.g.
            // y=0.8 on the true node gives -0.2 there.
            dEdU.sub(y, teacher);
            dEdB=dEdU; // biasはdEdUそのもの
            // x を転置して x_T に格納
            x_T.transpose(x);
            dEdW.dot(dEdU, x_T);

            // weight を逆伝播用に転置しておく
            weight_T.transpose(weight);
            // midLayer1.backward takes this as its dEdY.
            dEdX.dot(weight_T, dEdU);

            // バッチ分の勾配を累算
            dEdB_sum.add(dEdB_sum, dEdB); // dEdB行列を累算
            dEdW_sum.add(dEdW_sum, dEdW); // dEdW累算行列
        }
    } // private class OutputLayer extends NeuralLayer
}
