/*
 * Stores int elements in one of three arrays chosen by rank, and gives read access, text output,
 * copies and text-file loading through the Tensor base's readRows and writeText. It offers a
 * narrower set of operations than DoubleTensor. The factory IT is a rank-1 tensor of length 0 and
 * serves only as a receiver for loadtxt. A tensor that loadtxt returns is always rank 2.
 */
package tensor;

import java.util.Arrays;
import java.util.List;
import java.util.StringJoiner;

// Tensor of int elements
public class IntegerTensor extends Tensor {

//////////////////////////////////

/**
 * Factory instance: IntegerTensor.IT.loadtxt(...) makes new tensors.
 */
public final static IntegerTensor IT = new IntegerTensor(new int[]{0});

/**
 * Only the array that matches rank is allocated; the other two stay null.
 */
int[] element1D;
int[][] element2D;
int[][][] element3D;

////////////////////////////////

private IntegerTensor(int[] length)
	{
	// The number of lengths given sets the rank. A rank matching none of the three cases leaves
	// every element array null.
	rank = length.length;
	switch(rank){
	case RANK1: element1D = new int[length[0]]; break;
	case RANK2: element2D = new int[length[0]][length[1]]; break;
	case RANK3: element3D = new int[length[0]][length[1]][length[2]]; break;
		}
	}

/**
 * The element arrays as rows, as in DoubleTensor: writing to them writes to this tensor.
 */
private int[][] rows()
	{
	switch(rank){
	case RANK2: return(element2D);
	case RANK3:
		{
		// With lengths 2x3x4 this gives 6 rows of length 4, and row p = 4 is element3D[1][1].
		int nj = getLength(DIM_2ND);
		int[][] rows = new int[getLength(DIM_1ST) * nj][];
		for(int p=0; p<rows.length; p++) rows[p] = element3D[p / nj][p % nj];
		return(rows);
		}
	default: return(new int[][]{element1D});
		}
	}

public int getElement(int i, int j)
	{
	return(element2D[i][j]);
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
	// Arrays.toString gives "[1, 2, 3]". The regex strips the brackets and spaces to leave
	// "1,2,3", one line per row.
	for(int[] row : rows()) text.add(Arrays.toString(row).replaceAll("[\\[\\] ]", ""));
	return(text.toString());
	}

public IntegerTensor shallowCopy()
	{
	// Only the lengths are taken; every element starts at Java's default 0.
	return(new IntegerTensor(getLength()));
	}

public IntegerTensor deepCopy()
	{
	IntegerTensor result = shallowCopy();
	int[][] rows = rows();
	int[][] resultRows = result.rows();
	// resultRows are result's own arrays, so copying into them fills result.
	for(int i=0; i<rows.length; i++) System.arraycopy(rows[i], 0, resultRows[i], 0, rows[i].length);
	return(result);
	}

////////////////////////////////

public IntegerTensor loadtxt()
	{
	return(loadtxt("IntegerTensor.txt"));
	}

public IntegerTensor loadtxt(String fileName)
	{
	List<String[]> rows = readRows(fileName);
	// A null from readRows is passed on as null.
	if(rows == null) return(null);

	// The column count comes from the first row alone, so a shorter later row leaves trailing
	// zeros.
	IntegerTensor result = new IntegerTensor(new int[]{rows.size(), rows.get(0).length});
	for(int i=0; i<rows.size(); i++){
		for(int j=0; j<rows.get(i).length; j++){
			result.element2D[i][j] = Integer.parseInt(rows.get(i)[j]);
			}
		}
	return(result);
	}

public boolean savetxt()
	{
	return(savetxt("IntegerTensor.txt"));
	}

public boolean savetxt(String fileName)
	{
	return(writeText(fileName));
	}

}
