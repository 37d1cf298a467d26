package tensor;

import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.StringJoiner;
import java.util.function.DoubleBinaryOperator;
import java.util.function.DoubleUnaryOperator;

import util.LogEditor;

// Tensor of double elements
public class DoubleTensor extends Tensor {

//////////////////////////////////

/**
 * Factory instance: DoubleTensor.DT.tensor(...) makes new tensors.
 */
public final static DoubleTensor DT = new DoubleTensor(0, 0.0);

private final static Random RANDOM = new Random();

double[] element1D;
double[][] element2D;
double[][][] element3D;

////////////////////////////////

private DoubleTensor(int[] length)
	{
	rank = length.length;
	switch(rank){
	case RANK1: element1D = new double[length[0]]; break;
	case RANK2: element2D = new double[length[0]][length[1]]; break;
	case RANK3: element3D = new double[length[0]][length[1]][length[2]]; break;
		}
	}

public DoubleTensor(int ni, double value)
	{
	this(new int[]{ni});
	fill(value);
	}

public DoubleTensor(int ni, int nj, double value)
	{
	this(new int[]{ni, nj});
	fill(value);
	}

public DoubleTensor(int ni, int nj, int nk, double value)
	{
	this(new int[]{ni, nj, nk});
	fill(value);
	}

public DoubleTensor tensor(int ni, double value)
	{
	return(new DoubleTensor(ni, value));
	}

public DoubleTensor tensor(int ni, int nj)
	{
	return(new DoubleTensor(ni, nj, 0.0));
	}

public DoubleTensor tensor(int ni, int nj, double value)
	{
	return(new DoubleTensor(ni, nj, value));
	}

/**
 * Filled row by row from comma-separated numbers, such as "-1.14E+00,-1.32E-01".
 */
public DoubleTensor tensor(int ni, int nj, String values)
	{
	DoubleTensor result = new DoubleTensor(ni, nj, 0.0);
	String[] value = values.split(",");
	for(int k=0; k<value.length; k++){
		result.element2D[k / nj][k % nj] = Double.parseDouble(value[k].trim());
		}
	return(result);
	}

public DoubleTensor tensor(int ni, int nj, int nk, double value)
	{
	return(new DoubleTensor(ni, nj, nk, value));
	}

/**
 * coef times standard normal draws.
 */
public DoubleTensor gaussianRandom(int ni, int nj, double coef)
	{
	DoubleTensor result = new DoubleTensor(ni, nj, 0.0);
	result.each(result, result, (x, y) -> coef * RANDOM.nextGaussian());
	return(result);
	}

////////////////////////////////

/**
 * The element arrays as rows: the rank-1 array, the rank-2 rows, or the [i][j] rows of rank 3.
 * The rows are this tensor's own arrays, so writing to them writes to this tensor.
 */
private double[][] rows()
	{
	switch(rank){
	case RANK2: return(element2D);
	case RANK3:
		{
		int nj = getLength(DIM_2ND);
		double[][] rows = new double[getLength(DIM_1ST) * nj][];
		for(int p=0; p<rows.length; p++) rows[p] = element3D[p / nj][p % nj];
		return(rows);
		}
	default: return(new double[][]{element1D});
		}
	}

/**
 * Sets each element of this to f(element of aTensor1, element of aTensor2), in the shape of this.
 */
private void each(DoubleTensor aTensor1, DoubleTensor aTensor2, DoubleBinaryOperator f)
	{
	double[][] result = rows();
	double[][] rows1 = aTensor1.rows();
	double[][] rows2 = aTensor2.rows();
	for(int i=0; i<result.length; i++){
		for(int j=0; j<result[i].length; j++){
			result[i][j] = f.applyAsDouble(rows1[i][j], rows2[i][j]);
			}
		}
	}

/**
 * The sum of f over all elements.
 */
private double sum(DoubleUnaryOperator f)
	{
	double sum = 0.0;
	for(double[] row : rows()){
		for(double value : row) sum += f.applyAsDouble(value);
		}
	return(sum);
	}

private void fill(double value)
	{
	for(double[] row : rows()) Arrays.fill(row, value);
	}

////////////////////////////////

public double getElement(int i)
	{
	return(element1D[i]);
	}

public double getElement(int i, int j)
	{
	return(element2D[i][j]);
	}

public double getElement(int i, int j, int k)
	{
	return(element3D[i][j][k]);
	}

public void setElement(int i, double value)
	{
	element1D[i] = value;
	}

public void setElement(int i, int j, double value)
	{
	element2D[i][j] = value;
	}

public void setElement(int i, int j, int k, double value)
	{
	element3D[i][j][k] = value;
	}

public int getLength(int dim)
	{
	switch(dim){
	case DIM_2ND: return(rank == RANK2 ? element2D[0].length : element3D[0].length);
	case DIM_3RD: return(element3D[0][0].length);
	default: return(rank == RANK2 ? element2D.length : rank == RANK3 ? element3D.length : element1D.length);
		}
	}

public String toString()
	{
	StringJoiner text = new StringJoiner("\n");
	for(double[] row : rows()) text.add(Arrays.toString(row).replaceAll("[\\[\\] ]", ""));
	return(text.toString());
	}

public DoubleTensor shallowCopy()
	{
	return(new DoubleTensor(getLength()));
	}

public DoubleTensor deepCopy()
	{
	DoubleTensor result = shallowCopy();
	result.each(this, this, (x, y) -> x);
	return(result);
	}

////////////////////////////////

public DoubleTensor loadtxt()
	{
	return(loadtxt("DoubleTensor.txt"));
	}

public DoubleTensor loadtxt(String fileName)
	{
	List<String[]> rows = readRows(fileName);
	if(rows == null) return(null);

	DoubleTensor result = new DoubleTensor(rows.size(), rows.get(0).length, 0.0);
	for(int i=0; i<rows.size(); i++){
		for(int j=0; j<rows.get(i).length; j++){
			result.element2D[i][j] = Double.parseDouble(rows.get(i)[j]);
			}
		}
	return(result);
	}

public boolean savetxt()
	{
	return(savetxt("DoubleTensor.txt"));
	}

public boolean savetxt(String fileName)
	{
	return(writeText(fileName));
	}

////////////////////////////////

/**
 * this = aTensor1 . aTensor2, the matrix product. On a failed check this is left unchanged.
 */
public void dot(DoubleTensor aTensor1, DoubleTensor aTensor2)
	{
	if(checkRankDot(aTensor1, aTensor2) == false){
		LogEditor.print("***** ERROR ***** DoubleTensor.dot(): ");
		return;
		}

	int ni = aTensor1.getLength(DIM_1ST);
	int nj = aTensor2.getLength(DIM_2ND);
	int nk = aTensor1.getLength(DIM_2ND);
	if(nk != aTensor2.getLength(DIM_1ST)){
		LogEditor.print("***** ERROR ***** DoubleTensor.dot(): ");
		LogEditor.print(" tensor1.column " + nk + " is not equal to tensor2.row " + aTensor2.getLength(DIM_1ST) + ".");
		return;
		}

	for(int i=0; i<ni; i++){
		for(int j=0; j<nj; j++){
			double sum = 0.0;
			for(int k=0; k<nk; k++){
				sum += aTensor1.element2D[i][k] * aTensor2.element2D[k][j];
				}
			element2D[i][j] = sum;
			}
		}
	}

/**
 * this = f(aTensor1, aTensor2) element by element, after Tensor.checkRank2. On a failed check
 * this is left unchanged.
 */
private void elementWise(String name, DoubleTensor aTensor1, DoubleTensor aTensor2, DoubleBinaryOperator f)
	{
	if(checkRank2(this, aTensor1, aTensor2) == false){
		LogEditor.print("***** ERROR ***** DoubleTensor." + name + "(): ");
		return;
		}
	each(aTensor1, aTensor2, f);
	}

public void add(DoubleTensor aTensor1, DoubleTensor aTensor2)
	{
	elementWise("add", aTensor1, aTensor2, (x, y) -> x + y);
	}

public void sub(DoubleTensor aTensor1, DoubleTensor aTensor2)
	{
	elementWise("sub", aTensor1, aTensor2, (x, y) -> x - y);
	}

public void mul(DoubleTensor aTensor1, DoubleTensor aTensor2)
	{
	elementWise("mul", aTensor1, aTensor2, (x, y) -> x * y);
	}

////////////////////////////////

public void sigmoid(DoubleTensor u)
	{
	each(u, u, (x, y) -> 1.0 / (1.0 + Math.exp(-x)));
	}

/**
 * this = dEdY * y * (1 - y)
 */
public void diffSigmoid(DoubleTensor y, DoubleTensor dEdY)
	{
	each(y, dEdY, (yValue, dEdYValue) -> dEdYValue * yValue * (1.0 - yValue));
	}

/**
 * this = dEdY where u > 0, else 0
 */
public void diffReLU(DoubleTensor u, DoubleTensor dEdY)
	{
	each(u, dEdY, (uValue, dEdYValue) -> uValue > 0.0 ? dEdYValue : 0.0);
	}

/**
 * The largest u is taken off before exp, so the outputs stay finite for large u.
 */
public void softmax(DoubleTensor u)
	{
	double max = Double.NEGATIVE_INFINITY;
	for(double[] row : u.rows()){
		for(double value : row) max = Math.max(max, value);
		}
	double uMax = max;
	double sum = u.sum(x -> Math.exp(x - uMax));
	each(u, u, (x, y) -> Math.exp(x - uMax) / sum);
	}

/**
 * h += g * g, this -= eta * g / sqrt(h), element by element; then g, the batch sum, is cleared.
 */
public void adaGrad(DoubleTensor g, DoubleTensor h, double eta)
	{
	h.each(h, g, (hValue, gValue) -> hValue + gValue * gValue);
	// g is cleared below, so it holds the step in between
	g.each(g, h, (gValue, hValue) -> eta * gValue / Math.sqrt(hValue));
	each(this, g, (x, step) -> x - step);
	g.zeroClear();
	}

/**
 * Sets each element to 0 with probability rate, else to 1.
 */
public void getDropOut(double rate)
	{
	each(this, this, (x, y) -> RANDOM.nextDouble() < rate ? 0.0 : 1.0);
	}

public double average()
	{
	return(sum(x -> x) / sum(x -> 1.0));
	}

/**
 * Population standard deviation over all elements.
 */
public double stdDev()
	{
	double average = average();
	return(Math.sqrt(sum(x -> (x - average) * (x - average)) / sum(x -> 1.0)));
	}

/**
 * A new tensor of (x - average) / stdDev.
 */
public DoubleTensor normalize()
	{
	double average = average();
	double stdDev = stdDev();
	DoubleTensor result = shallowCopy();
	result.each(this, this, (x, y) -> (x - average) / stdDev);
	return(result);
	}

}
