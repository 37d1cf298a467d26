package task;

import data.IrisData;

import java.util.ArrayList;
import java.util.Collections;

import tensor.DoubleTensor;

import util.DJ;
import util.TimeStamp;

import view.GraphViewer;
import view.GraphViewerLauncher;
import view.PatternViewer;
import view.PatternViewerLauncher;

public class Classification extends Task{

    // ----- private変数の宣言 ----------------------------------------
    private boolean trialFlag=false;

    // ---- 通常のパラメータ ------------------
    int epoch =300;
    int interval=1;
    double initialCoef=0.01;
    double eta = 0.05;
    int batchNum=10;
    double dropOutRate=0.0;
    
    int inNodeNum=4,
        midNodeNum=50,
        outNodeNum=3;
    
    // ----- ニューラルネットワークの各層の変数の宣言 -------------------------
    private    MiddleLayer midLayer0;
    private    MiddleLayer midLayer1;
    private    OutputLayer outLayer;
    
    // ----- 表示設定 ----
    private boolean     intervalFlag=false;
    
    // ------ 時間関係の変数 ----------------------------------------
    private long beginTime=0,   // 処理開始時間
                finishTime=0,   // 処理終了時間
                startTime=0,    // 各epochの開始時間
                endTime=0;      // 各epochの終了時間
    private double lapTime=0,   // 1 epochの実行時間
                   totalTime=0; // 1 epochの実行時間の総和
    
    // ------ 表示関係の変数 ----------------------------------------
    PatternViewerLauncher patternViewerLauncher;
    PatternViewer patternViewer;
    DoubleTensor patternData0, patternData1;

    GraphViewerLauncher graphViewerLauncher;
    GraphViewer graphViewer;
    DoubleTensor graphData;
    
    // ----- 抽象メソッドのオーバライド定義 ----------------------------------
    @Override public void runTask(){
        DJ._print("・タスク開始日時：", TimeStamp.getTimeFormated());
        beginTime=System.currentTimeMillis();
        // ----- パターン表示(教師信号と推測値の比較）-----------------------------
        int patDim0 = 4;
        int patDim1 = 4;
        patternData0 = DoubleTensor.DT.tensor(4, 1, 0.0);
        patternData1 = DoubleTensor.DT.tensor(4, 1, 0.0);
        patternViewerLauncher = DJ.pattern(patDim0, patternData0, patDim1, patternData1);

        // ------ グラフ表示(性能評価指標の表示) -------------
        graphData=DoubleTensor.DT.tensor(4,1,0.0);
        // The order must match the graphData rows 0–3 set before updateGraph.
        String[] dataName={"LearnError","LearnEntropy","TrialError","TrialEntropy"};
        graphViewerLauncher = DJ.graph(epoch, interval,dataName,graphData);

        classification();
    }
    // ========================================================================
    // 分類学習の実行メソッド
    // ========================================================================
    public void classification(){
        DJ._print("Classification.classification() ==============================");
        DJ.print("・パラメータ");
        DJ.print_(" initialCoef=",initialCoef);
        DJ.print_(", eta=",eta);
        DJ.print(" epoch=",epoch);
        DJ.print_(", batchNum=", batchNum);
        DJ.print_(", dropOutRate=", dropOutRate);
        DJ.print(", interval=",interval);
        DJ._print("　各層のノード数");
        DJ.print_(" inNodeNum=",inNodeNum);
        DJ.print_(", midNodeNum=",midNodeNum);
        DJ.print(", outNodeNum=",outNodeNum);

        // ----- 変数の宣言 -------------------------------------------
        DJ._print("・入力データと教師データを作成");
        int partNum,dataNum;
        partNum=25;
        // 3 classes × 25 = 75. The learn, trial and group tensors each need at least 75 rows.
        dataNum=3*partNum;
        DJ.print_(" partNum=",partNum);
        DJ.print(", dataNum=",dataNum);
        DoubleTensor learnData,trialData,groupData;
        DoubleTensor inData,teachData;
        ArrayList<Integer> randomIndexList;
        int randomIndex;
        // ----- パターン表示のための変数 -----------------------------------------
        patternData0 = DoubleTensor.DT.tensor(4,dataNum, 0.0);
        patternData1 = DoubleTensor.DT.tensor(4,dataNum, 0.0);

        inData=DoubleTensor.DT.tensor(inNodeNum,1);
        teachData=DoubleTensor.DT.tensor(outNodeNum,1);
        
        // ----- データの取り出し ----------------------------------------
        learnData=IrisData.LEARN_DATA;
        trialData=IrisData.TRIAL_DATA;
        groupData=IrisData.GROUP_DATA;
        
        // ----- インデックスの再配列 -----------------------------------
        randomIndexList=DJ.permutationRandom(dataNum);
        
        // ----- ネットワーク初期化 ----------------------------------------
        DJ._print("・ニューラルネットの各層の初期化");
        midLayer0=new MiddleLayer(inNodeNum,midNodeNum);
        midLayer1=new MiddleLayer(midNodeNum,midNodeNum);
        outLayer=new OutputLayer(midNodeNum,outNodeNum);
        
        // ----- 表示設定 ----------------------------
        patternViewer=patternViewerLauncher.getPatternViewer();
        graphViewer=graphViewerLauncher.getGraphViewer();
        
        // ----- ネットワーク学習 ----------------------------------------
        double learnErrorVal=0.0, learnEntropyVal=0.0;
        double errorSum=0.0,entropySum=0.0;
        ArrayList<Double> errorList=new ArrayList<Double>();
        ArrayList<Double> entropyList=new ArrayList<Double>();

        double trialErrorVal=0.0, trialEntropyVal=0.0;
        double trialErrorSum=0.0,trialEntropySum=0.0;
        ArrayList<Double> trialErrorList=new ArrayList<Double>();
        ArrayList<Double> trialEntropyList=new ArrayList<Double>();

        DJ._print(" ##### ニューラルネットの学習開始 #####");
        for(int i=0;i<epoch;i++){
            // This is true on the last epoch of each interval, and on every epoch when interval =
            // 1. interval must be at least 1, or the modulo throws.
            intervalFlag=(i%interval==interval-1)?true:false;
            startTime=System.nanoTime();
            // ----- データの取り出し順序をランダムにする -----------------------
            Collections.shuffle(randomIndexList);
            for(int j=0;j<dataNum;j++){
                // trialFlag must be set before each forward call. False applies the random
                // dropOutTensor mask; true scales every node by the keep rate 1 − dropOutRate.
                trialFlag=false;
                randomIndex = randomIndexList.get(j);
                for(int k=0;k<inNodeNum;k++){
                    double learnVal=learnData.getElement(randomIndex,k);
                    inData.setElement(k, 0, learnVal);
                }
                forward(inData);
                
                for(int k=0;k<outNodeNum;k++){
                    double teachVal=groupData.getElement(randomIndex,k);
                    teachData.setElement(k, 0, teachVal);
                }
                backward(teachData);
                
                // This fires at j = 0, 10, ..., 70: 8 updates per 75 samples. The first update
                // comes after only one backward pass.
                if(j%batchNum==0) update();
                
                // outLayer.y still holds the training output, because backward and update do not
                // change y. The error is therefore that of the prediction made before this step's
                // update.
                errorSum += getSquareError(outLayer.y, teachData);
                entropySum += getEntropyError(outLayer.y,teachData);
                // ----- テストデータによる計算 ----------------------
                trialFlag=true;
                for(int k=0;k<inNodeNum;k++){
                    double trialVal=trialData.getElement(randomIndex,k);
                    inData.setElement(k, 0, trialVal);
                    // ---- 画像表示 -----------
                    if(k<2) patternData0.setElement(k, j, trialVal);
                    else    patternData1.setElement(k-2, j, trialVal);
                }
                forward(inData);
                // ----- 画像表示 -----------------------------------------
                if(intervalFlag){
                    for(int k=0;k<outNodeNum;k++){
                        double teachVal=groupData.getElement(randomIndex,k);
                        // Only the class whose teacher value is exactly 1.0 writes rows 2–3. Row 2
                        // gets the probability given to the true class, and row 3 gets that class
                        // index. Columns follow the shuffled order j, not the sample index.
                        if(teachVal==1.0){                            
                            patternData0.setElement(2,j,outLayer.y.getElement(k,0));
                            patternData0.setElement(3,j,k);
                            patternData1.setElement(2,j,outLayer.y.getElement(k,0));
                            patternData1.setElement(3,j,k);
                        }
                    }
                }

                // teachData still holds the label for randomIndex from the learning pass. This
                // relies on row randomIndex of TRIAL_DATA belonging to the same class as row
                // randomIndex of GROUP_DATA.
                trialErrorSum += getSquareError(outLayer.y, teachData);
                trialEntropySum += getEntropyError(outLayer.y,teachData);
            }
            // This is the root of the mean, over samples, of the squared error summed over the 3
            // outputs. If every sample's sum were 0.3, the result would be √0.3 ≈ 0.548.
            learnErrorVal=Math.sqrt(errorSum/dataNum);
            learnEntropyVal=entropySum/dataNum;
            trialErrorVal=Math.sqrt(trialErrorSum/dataNum);
            trialEntropyVal=trialEntropySum/dataNum;
            errorSum=0.0;
            entropySum=0.0;
            trialErrorSum=0.0;
            trialEntropySum=0.0;
            // ------ 1 epochの時間計算 -------------------
            endTime=System.nanoTime();
            double lapTime_=(endTime-startTime)/(1000.0*1000.0);
            // A zero measurement keeps the previous lapTime, so totalTime adds the prior epoch's
            // time again.
            if(lapTime_>0.0)  lapTime=lapTime_;
            totalTime+=lapTime;
            
            // ----- パターン表示 -------------------------------------
            if(intervalFlag){
                DJ._print(" i="+i);
                DJ.print_(" SQ-Root Error = "+learnErrorVal);
                DJ.print(", Entropy Error = "+learnEntropyVal);
                DJ.print_(" Trial SQ-Root Error = "+trialErrorVal);
                DJ.print(", Trial Entropy Error = "+trialEntropyVal);
                errorList.add(learnErrorVal);
                entropyList.add(learnEntropyVal);
                trialErrorList.add(trialErrorVal);
                trialEntropyList.add(trialEntropyVal);

                // ----- 画像表示 ------------------
                if(patternViewer==null){
                    patternViewer=patternViewerLauncher.getPatternViewer();
                }
                if(patternViewer!=null){
                    patternViewer.updatePattern(patternData0,patternData1);
                }
                // ----- グラフ表示 ------------------
                if(graphViewer==null){
                    graphViewer=graphViewerLauncher.getGraphViewer();
                }
                if(graphViewer!=null){
                    graphData.setElement(0, 0, learnErrorVal);
                    graphData.setElement(1, 0, learnEntropyVal);
                    graphData.setElement(2, 0, trialErrorVal);                    
                    graphData.setElement(3, 0, trialEntropyVal);
                    graphViewer.updateGraph(i, graphData);
                }
                DJ.print_(", lapTime = "+lapTime+"[msec]");
                // wait(1) releases this object's monitor for 1 ms. While pauseFlag is set, wait()
                // blocks until something calls notify on this instance.
                synchronized (this){                
                    try{
                        wait(1);
                        if(pauseFlag) wait();
                    } catch(InterruptedException e){
                        DJ.print("***** ERROR ***** Classification.\n"
                                + " Exception occur in wait(SLEEP_TIME):"+e.toString());
                    }
                }
            }
            if(abortFlag) {
                // ----- 中止ボタンを押したときの処理 -----
                DJ._print("##### Abort action requested");
                // Setting epoch to i makes i < epoch fail after the increment, so the current
                // epoch is the last one run. The summary below prints this value.
                epoch=i;
            }
        }
        DJ._print(" End of all epoch -------------------------------------------");

        // ------ パラメータの表示 ----------------------------------------
        DJ._print("・各層の変数の最終値");
        DJ.print(" Last epoch = ",epoch);
        DJ._print("　中間層０のバイアスと重み");
        DJ.print(" midLayer0.bias", midLayer0.bias);
        DJ.print(" midLayer0.weight", midLayer0.weight);

        DJ._print("　中間層１のバイアスと重み");
        DJ.print(" midLayer1.bias", midLayer1.bias);
        DJ.print(" midLayer1.weight", midLayer1.weight);

        DJ._print("　出力層のバイアスと重み");
        DJ.print("outLayer.bias",outLayer.bias);
        DJ.print("outLayer.weight",outLayer.weight);

        // ------ グラフィック表示 ------------------------------
        DJ._printList("Learning SQ-Root Error", errorList);
        DJ._printList("Learning Entropy Error", entropyList);
        DJ._printList("Trial SQ-Root Error", trialErrorList);
        DJ._printList("Trial Entropy Error", trialEntropyList);
        
        // ---- 抽出テストの実施 -------------------------------------------
        DJ._print(" 抽出サンプルによる学習効果の検証 ----------------------------");
        DJ.print(" サンプル0～2はそれぞれ品種1,2,3,1だが,サンプル3は判別困難");
        ArrayList<String> sampleData=new ArrayList<String>();
        sampleData.add("-1.14E+00,-1.32E-01,-1.34E+00,-1.32E+00");
        sampleData.add("1.04E+00,9.82E-02,3.65E-01,2.64E-01");
        sampleData.add("7.96E-01,-1.32E-01,8.20E-01,1.05E+00");
        sampleData.add("5.53E-01,-5.92E-01,7.63E-01,3.96E-01");
        trialFlag=true;
        for(int i=0;i<4;i++){
            // trialFlag is true here, so every node is scaled by the keep rate rather than masked.
            inData=DoubleTensor.DT.tensor(inNodeNum, 1, sampleData.get(i));
            DJ._print("サンプル"+i +" = ",inData);
            forward(inData);
            DJ.print("出力（品種の推定確率）"+i+" = ", outLayer.y);            
        }

        DJ._print(" End of leraning ==============================================");
        DJ._print_("・総実行時間："+(totalTime/1000.0)+" [sec]");
        double aveTime=totalTime/epoch;
        DJ.print(", 平均実行時間："+(aveTime)+" [msec/epoch]");
        DJ.print_("・タスク終了日時：", TimeStamp.getTimeFormated());
        finishTime=System.currentTimeMillis();
        DJ.print(", タスク処理時間："+(finishTime-beginTime)/1000.0+" [sec]");
    }
    
    // ========================================================================
    // ネットワーク動作のための基本メソッド
    // ========================================================================
    private void forward(DoubleTensor x){
        midLayer0.forward(x);
        midLayer1.forward(midLayer0.y);
        outLayer.forward(midLayer1.y);
    }
    private void backward(DoubleTensor teach){
        outLayer.backward(teach);
        // Layers are run in reverse, each taking the dEdX of the layer above it.
        midLayer1.backward(outLayer.dEdX);
        midLayer0.backward(midLayer1.dEdX);
    }
    private void update(){
        midLayer0.update();
        midLayer1.update();
        outLayer.update();
    }
    // ----- 二乗誤差の算出 ----------------------------------------
    private double getSquareError(DoubleTensor y, DoubleTensor teach){
        double sum=0.0;
        double yVal, teachVal, deff;
        int nodeNum=y.getLength(1);
        for(int k=0;k<nodeNum;k++){
            yVal=y.getElement(k, 0);
            teachVal=teach.getElement(k, 0);
            deff=yVal-teachVal;
            sum += deff*deff;
        }
        return  sum;
    }
    // ----- エントロピー誤差の算出 ----------------------------------------
    private double getEntropyError(DoubleTensor y, DoubleTensor teach){
        double sum=0.0;
        double teachVal, yVal;
        int nodeNum=y.getLength(1);
        for(int k=0;k<nodeNum;k++){
            teachVal=teach.getElement(k,0);
            yVal=y.getElement(k,0);
            // The 1e-7 keeps log finite when a softmax output is 0. With one-hot targets only the
            // true class counts: y = 0.9 gives about 0.105.
            sum -= teachVal*Math.log(yVal+1e-7);
        } 
        return sum;
    }
    /**
     * ************************************************************************
     ***** ニューラルネットワークの各ノードを構成するためのクラス群（入れ子クラスで定義） *****
     **************************************************************************
     */
    // ----- 神経細胞（ノード）間の階層構造を形成するための親階層クラス ---------
    // -----     全てのネットワークで共通する機能をここに記述してます -----
    // --------------------------------------------------------------------
    private class NeuralLayer{
        /**
         * Vectors are columns. weight is ownNodeNum×preNodeNum and bias is ownNodeNum×1, so u =
         * weight·x + bias.
         */
        int preNodeNum,ownNodeNum;
        DoubleTensor x,y;
        DoubleTensor u,u_;
        DoubleTensor bias,weight;
        DoubleTensor hBias,hWeight;
        DoubleTensor dEdU;
        DoubleTensor dEdX;
        DoubleTensor dEdB,dEdW;
        DoubleTensor dEdB_sum,dEdW_sum;
        DoubleTensor dropOutTensor,thinOutTensor;
        DoubleTensor x_T,weight_T,sqrtB;
        
        // --- コンストラクタ -------------------------------
        protected NeuralLayer(int preNodeNum,int ownNodeNum){
            this.preNodeNum=preNodeNum;
            this.ownNodeNum=ownNodeNum;
            // ----- 階層内の初期化 ----------------------------
            x=DoubleTensor.DT.tensor(preNodeNum, 1);
            y=DoubleTensor.DT.tensor(ownNodeNum, 1);
            u=DoubleTensor.DT.tensor(ownNodeNum, 1);
            u_=DoubleTensor.DT.tensor(ownNodeNum, 1);
            bias=DoubleTensor.DT.gaussianRandom(ownNodeNum, 1, initialCoef);
            weight=DoubleTensor.DT.gaussianRandom(ownNodeNum, preNodeNum, initialCoef);
            // The AdaGrad accumulators start at 1e-8 rather than 0, keeping them nonzero before
            // the first update.
            hBias=DoubleTensor.DT.tensor(ownNodeNum, 1,1e-8);
            hWeight=DoubleTensor.DT.tensor(ownNodeNum, preNodeNum,1e-8);
            dEdU=DoubleTensor.DT.tensor(ownNodeNum, 1);
            dEdX=DoubleTensor.DT.tensor(preNodeNum, 1);
            dEdB=DoubleTensor.DT.tensor(ownNodeNum, 1);
            dEdW=DoubleTensor.DT.tensor(ownNodeNum, preNodeNum);
            dEdB_sum=DoubleTensor.DT.tensor(ownNodeNum, 1);
            dEdW_sum=DoubleTensor.DT.tensor(ownNodeNum, preNodeNum);
            dropOutTensor=DoubleTensor.DT.tensor(ownNodeNum, 1,1.0);
            dropOutTensor.getDropOut(dropOutRate);
            thinOutTensor=DoubleTensor.DT.tensor(ownNodeNum, 1,1.0-dropOutRate);            
            x_T=DoubleTensor.DT.tensor(1, preNodeNum);
            weight_T=DoubleTensor.DT.tensor(preNodeNum, ownNodeNum);
            sqrtB=DoubleTensor.DT.tensor(ownNodeNum, 1);
            DJ._print_(" preNodeNum = ",preNodeNum);
            DJ.print (", ownNodeNum = ",ownNodeNum);
        }
        protected void update(){
            // ------ パラメータ更新 --------------------
            bias.adaGrad(dEdB_sum,hBias,eta);
            weight.adaGrad(dEdW_sum, hWeight,eta);
            // ------ ドロップアウトテンソルの更新 --
            dropOutTensor.getDropOut(dropOutRate);
        }
    }
    // --------------------------------------------------------------------
    // ----- 中間階層クラス ------------------------------------
    // --------------------------------------------------------------------
    private class MiddleLayer extends NeuralLayer{
        // --- コンストラクタ -------------------------------
        private MiddleLayer(int preNodeNum,int ownNodeNum){
            super(preNodeNum,ownNodeNum);
        }
        // --- forward ------------------------------------
        private void forward(DoubleTensor x){
            // This keeps a reference to the caller's tensor, not a copy.
            this.x=x;
            u_.dot(weight, x);
            u.add(u_, bias);
            // ----- ReLU の処理 ----------------------
            for(int i=0;i<ownNodeNum;i++){
                double eleU=u.getElement(i, 0);
                if(eleU<=0.0) y.setElement(i, 0, 0.0);
                else          y.setElement(i, 0, eleU);
            }
            // ----- ドロップアウト処理 ----------------
            if(trialFlag) y.mul(y, thinOutTensor);
            else          y.mul(y, dropOutTensor);
        }
        // --- backward ------------------------------------
        private void backward(DoubleTensor dEdY){
            // The dropout mask is applied again, so nodes zeroed in forward pass back no gradient.
            dEdU.diffReLU(u,dEdY);
            if(trialFlag) dEdU.mul(dEdU, thinOutTensor);
            else          dEdU.mul(dEdU, dropOutTensor);
            x_T.transpose(x);
            dEdW.dot(dEdU, x_T);
            // This assignment makes dEdB the same object as dEdU, not a copy. It must be summed
            // into dEdB_sum before the next backward overwrites dEdU.
            dEdB=dEdU;
            weight_T.transpose(weight);
            dEdX.dot(weight_T, dEdU);
            // ----- Σを求める（パラメータ更新の準備）-------------
            dEdB_sum.add(dEdB_sum,dEdB);            
            dEdW_sum.add(dEdW_sum,dEdW);
        }
    }
    // --------------------------------------------------------------------
    // ----- 出力階層クラス ------------------------------------
    // --------------------------------------------------------------------
    private class OutputLayer extends NeuralLayer{
        // --- コンストラクタ -------------------------------------------------
        private OutputLayer(int preNodeNum,int ownNodeNum){
            super(preNodeNum, ownNodeNum);
        }
        // --- forward ------------------------------------
        private void forward(DoubleTensor x){
            this.x=x;
            u_.dot(weight, x);
            u.add(u_, bias);
            // ----- ソフトマックス処理 --------------------------------
            y.softmax(u);
        }
        // --- backward ------------------------------------
        private void backward(DoubleTensor teacher){
            // ------ dEdU を求めておく ------------------------
            dEdU.sub(y, teacher);
            // dEdU above is y − t, the gradient of cross-entropy through softmax with respect to
            // u. From here on, dEdB is the same object as dEdU.
            dEdB=dEdU;
            // ----- 重みの偏微分算出（入力の転置テンソルを作っておく）
            x_T.transpose(x);
            dEdW.dot(dEdU,x_T);
            // ------ dEdXの算出（前段へのbackward） --------
            weight_T.transpose(weight);
            dEdX.dot(weight_T, dEdU);
            // ----- Σを求める（パラメータ更新の準備）-------------
            dEdB_sum.add(dEdB_sum, dEdB);
            dEdW_sum.add(dEdW_sum, dEdW);
        }
    }
}
