/*
 * Provides the shared base for rank 0 to 3 tensors, whose DoubleTensor and IntegerTensor
 * subclasses hold their elements in element1D, element2D or element3D arrays. The validation
 * methods check ranks, shapes and element classes, report problems through LogEditor and return
 * false instead of throwing. A static flag shared by every tensor can switch off the rank-2
 * checks. The element operations (zeroing, transposing, copying a row or column, reshaping) read a
 * source argument and write into this tensor, so the caller must allocate the result with the
 * right shape first.
 */
package tensor;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import util.LogEditor;

// Abstract Tensor class
public abstract class Tensor {

//////////////////////////////////

public final static int RANK0 = 0;
public final static int RANK1 = 1;
public final static int RANK2 = 2;
public final static int RANK3 = 3;

public final static int DIM_0TH = 1;
public final static int DIM_1ST = 1;
public final static int DIM_2ND = 2;
public final static int DIM_3RD = 3;

/**
 * Number of indices the subclass uses; zeroClear, getLength() and reshape branch on it, so it must
 * match which element array is filled.
 */
protected int rank;

////////////////////////////////

public int getRank(Tensor aTensor1)
  {
	return(aTensor1.rank);
  }

public int getRank()
  {
	return(rank);
  }

public boolean checkRank()
	{
	// Checks only that the rank lies in 0..3; unlike the rank-2 checks, the stop flag does not
	// bypass it.
	return(checkRank(this));
	}

public boolean checkRank(Tensor aTensor1)
	{
	boolean validFlag = true;
	if(aTensor1.rank < RANK0 || aTensor1.rank > RANK3){
			LogEditor.print("***** ERROR ***** Tensor");
			LogEditor.print(" Rank of this tensor is " + aTensor1.rank + ".");
			LogEditor.print(" Rank must be less than 3.");
			validFlag =  false;
			}
	return(validFlag);
	}

public boolean checkRankDot(Tensor aTensor1)
	{
	// Swaps roles so the argument performs the check on the pair (this, argument); both must be
	// rank 2.
	return(aTensor1.checkRankDot(this,aTensor1));
	}

public boolean checkRankDot(Tensor aTensor1, Tensor aTensor2)
	{
	// When the shared stop flag is set, any pair passes, including tensors that are not rank 2.
	if(stopCheckFlag) return(true);
	boolean validFlag = true;

	if(aTensor1.rank != RANK2) validFlag = false;
	if(aTensor2.rank != RANK2) validFlag = false;

	if(validFlag == false){
			LogEditor.print("***** ERROR ***** Tensor");
			LogEditor.print(" Rank of this tensor1 is " + aTensor1.rank + ".");
			LogEditor.print(" Rank of this tensor2 is " + aTensor2.rank + ".");
			LogEditor.print(" Rank must be 2.");
	}

	return(validFlag);
	}

/**
 * Static, so setting it from one caller disables checkRankDot and checkRank2 for every tensor
 * until resetStopCheckFlag is called.
 */
private static boolean stopCheckFlag = false;

public static void setStopCheckFlag()
	{stopCheckFlag = true;}

public static void resetStopCheckFlag()
	{stopCheckFlag = false;}

public boolean checkRank2(Tensor tensor0, Tensor tensor1, Tensor tensor2)
	{
	if(stopCheckFlag){
		return(true);
		}

	// Ranks are tested first so that getLength(DIM_2ND) below is only asked of rank-2 tensors.
	if(tensor0.rank != RANK2 || tensor1.rank != RANK2 || tensor2.rank != RANK2){
			LogEditor.print("***** ERROR ***** Tensor.checkRank2(): ");
			LogEditor.print(" Rank of tensor is/are not 2.");
			LogEditor.print(" Rank of tensor0 is " + tensor0.rank + ".");
			LogEditor.print(" Rank of tensor1 is " + tensor1.rank + ".");
			LogEditor.print(" Rank of tensor2 is " + tensor2.rank + ".");
			return(false);
			}

	int row = tensor0.getLength(DIM_1ST);
	if(row != tensor1.getLength(DIM_1ST) || row != tensor2.getLength(DIM_1ST)){
			LogEditor.print("***** ERROR ***** Tensor.checkRank2(): ");
			LogEditor.print(" Row element number of tensors are different.");
			LogEditor.print(" Tensor0 is " + row + ".");
			LogEditor.print(" Tensor1 is " + tensor1.getLength(DIM_1ST) + ".");
			LogEditor.print(" Tensor2 is " + tensor2.getLength(DIM_1ST) + ".");
			return(false);
			}

	int column = tensor0.getLength(DIM_2ND);
	if(column != tensor1.getLength(DIM_2ND) || column != tensor2.getLength(DIM_2ND)){
			LogEditor.print("***** ERROR ***** Tensor.checkRank2(): ");
			LogEditor.print(" Column element number of tensors are different.");
			LogEditor.print(" Tensor0 is " + column + ".");
			LogEditor.print(" Tensor1 is " + tensor1.getLength(DIM_2ND) + ".");
			LogEditor.print(" Tensor2 is " + tensor2.getLength(DIM_2ND) + ".");
			return(false);
			}

	// All three must share one element class; a mix such as two DoubleTensors and one
	// IntegerTensor falls through to the error below.
	if(tensor0 instanceof DoubleTensor && tensor1 instanceof DoubleTensor && tensor2 instanceof DoubleTensor){
		return(true);
		}
	else if(tensor0 instanceof IntegerTensor && tensor1 instanceof IntegerTensor && tensor2 instanceof IntegerTensor){
		return(true);
		}

	LogEditor.print("***** ERROR ***** Tensor.checkRank2(): ");
	LogEditor.print(" Class of tensors are different.");
	LogEditor.print(" Class of tensor0 is " + tensor0.getClass() +  ".");
	LogEditor.print(" Class of tensor1 is " + tensor1.getClass() +  ".");
	LogEditor.print(" Class of tensor2 is " + tensor2.getClass() +  ".");
	return(false);
	}

////////////////////////////////

public void zeroClear()
	{

	// RANK0 shares the RANK1 branch, so a scalar is cleared through element1D using
	// getLength(DIM_1ST). Tensors of other classes are left unchanged.
	switch(getRank()){

	case RANK0:
	case RANK1:
			{
			int i;
			int ni = getLength(DIM_1ST);

			if(this instanceof DoubleTensor){
				for(i=0; i<ni; i++){
					((DoubleTensor)this).element1D[i] = 0;
					}
				}

			else if(this instanceof IntegerTensor){
				for(i=0; i<ni; i++){
					((IntegerTensor)this).element1D[i] = 0;
					}
				}
			}
		break;

	case RANK2:
			{
			int i,j;
			int ni = getLength(DIM_1ST);
			int nj = getLength(DIM_2ND);

			if(this instanceof DoubleTensor){
				for(i=0; i<ni; i++){
					for(j=0; j<nj; j++){
						((DoubleTensor)this).element2D[i][j] = 0;
						}
					}
				}

			else if(this instanceof IntegerTensor){
				for(i=0; i<ni; i++){
					for(j=0; j<nj; j++){
						((IntegerTensor)this).element2D[i][j] = 0;
						}
					}
				}
			}
		break;

	case RANK3:
			{
			int i,j,k;
			int ni = getLength(DIM_1ST);
			int nj = getLength(DIM_2ND);
			int nk = getLength(DIM_3RD);

			if(this instanceof DoubleTensor){
				for(i=0; i<ni; i++){
					for(j=0; j<nj; j++){
						for(k=0; k<nk; k++){
							((DoubleTensor)this).element3D[i][j][k] = 0;
							}
						}
					}
				}

			else if(this instanceof IntegerTensor){
				for(i=0; i<ni; i++){
					for(j=0; j<nj; j++){
						for(k=0; k<nk; k++){
							((IntegerTensor)this).element3D[i][j][k] = 0;
							}
						}
					}
				}
			}
		break;

		}
	}

////////////////////////////////

public abstract Tensor loadtxt();

public abstract Tensor loadtxt(String fileName);

public abstract boolean savetxt();

public abstract boolean savetxt(String fileName);

public abstract String toString();

public String getForm()
	{
	// For example, a 3 by 4 double matrix gives "DoubleTensor rank=2 length=[3, 4]".
	return(getClass().getSimpleName() + " rank=" + rank + " length=" + Arrays.toString(getLength()));
	}

public abstract int getLength(int dim);

public int[] getLength()
	{
	// Math.max keeps at least one slot, so a rank-0 tensor reports the single length getLength(1)
	// rather than an empty array.
	int[] length = new int[Math.max(rank, RANK1)];
	// Dimensions are numbered from 1 in getLength(int), hence d + 1.
	for(int d=0; d<length.length; d++) length[d] = getLength(d + 1);
	return(length);
	}

public abstract Tensor shallowCopy();

public abstract Tensor deepCopy();

/**
 * Allocates a zero-filled DoubleTensor with the row and column counts swapped, built as (nj, ni,
 * 0.0), and copies no elements from aTensor. Returns null when aTensor is neither subclass.
 */
public Tensor shallowTranspose(Tensor aTensor)
  {
	int ni,nj;

	ni = aTensor.getLength(DIM_1ST);
	nj = aTensor.getLength(DIM_2ND);

	if(aTensor instanceof DoubleTensor){
		DoubleTensor resultTensor = new DoubleTensor(nj,ni,0.0);
		return(resultTensor);
		}

	else if(aTensor instanceof IntegerTensor){
		DoubleTensor resultTensor = new DoubleTensor(nj,ni,0.0);
		return(resultTensor);
		}

	else{
		return(null);
		}

  }

public void transpose(	Tensor aTensor)
  {
	// The result is this tensor; aTensor is only read, and this must already have the transposed
	// shape.
	Tensor result = this;

	// in-place transpose: work from a copy of the original
	if(result == aTensor){
		// Writing element2D[j][i] while reading element2D[i][j] of the same array would overwrite
		// values that have not been read yet, so the source is copied first and the copy is
		// transposed into this.
		Tensor tmpTensor = aTensor.deepCopy();
		result.transpose(tmpTensor);
		return;
		}

	////////////////////////////////

	if(checkRankDot(result, aTensor) == false){
		LogEditor.print("***** ERROR ***** Tensor.transpose(): ");
		return;
		}

	////////////////////////////////

	int i,j;
	int m,n;

	m = aTensor.getLength(DIM_1ST);
	// Shape rule: a 2 by 3 source needs a 3 by 2 result, so m = 2 must equal the result's column
	// count and n = 3 its row count.
	if(m != result.getLength(DIM_2ND)){
		LogEditor.print("***** ERROR ***** Tensor.transpose(): ");
		LogEditor.print("original.row is not equal to result.column.");
		return;
		}

	n = aTensor.getLength(DIM_2ND);
	if(n != result.getLength(DIM_1ST)){
		LogEditor.print("***** ERROR ***** Tensor.transpose(): ");
		LogEditor.print("original.column is not equal to result.row.");
		return;
		}

	// The element class is taken from the source; the result is cast to the same subclass.
	if(aTensor instanceof DoubleTensor){
		for(i=0; i<m; i++){
			for(j=0; j<n; j++){
				((DoubleTensor)result).element2D[j][i]
					= ((DoubleTensor)aTensor).element2D[i][j];
				}
			}
		}

	else if(aTensor instanceof IntegerTensor){
		for(i=0; i<m; i++){
			for(j=0; j<n; j++){
				((IntegerTensor)result).element2D[j][i]
					= ((IntegerTensor)aTensor).element2D[i][j];
				}
			}
		}
  }

public void transposeRow
  (	Tensor aTensor, int rowNumber)

  {
	// Writes row rowNumber of aTensor, with nj elements, down column 0 of this, so this needs at
	// least nj rows. Neither the index nor the shapes are checked here.
	Tensor result = this;

	int nj;

	nj = aTensor.getLength(DIM_2ND);

	int j;

	if(aTensor instanceof DoubleTensor){
		for(j=0; j<nj; j++){
			((DoubleTensor)result).element2D[j][0]
				= ((DoubleTensor)aTensor).element2D[rowNumber][j];
			}
		}

	else if(aTensor instanceof IntegerTensor){
		for(j=0; j<nj; j++){
			((IntegerTensor)result).element2D[j][0]
				= ((IntegerTensor)aTensor).element2D[rowNumber][j];
			}
		}

	else{
		LogEditor.print("***** ERROR ***** Tensor.transposeRow(): ");
		LogEditor.print("Type of original Tensor is unknown.");
		}
  }

public void getColumn
  (	Tensor aTensor, int columnNumber)

  {
	// Copies column columnNumber of aTensor, one element per row, into column 0 of this. The
	// result needs at least as many rows as aTensor, and nothing checks the index.
	Tensor result = this;

	int i;
	int ni;

	ni = aTensor.getLength(DIM_1ST);

	if(aTensor instanceof DoubleTensor){
		for(i=0; i<ni; i++){
			((DoubleTensor)result).element2D[i][0]
				= ((DoubleTensor)aTensor).element2D[i][columnNumber];
			}
		}

	else if(aTensor instanceof IntegerTensor){
			for(i=0; i<ni; i++){
				((IntegerTensor)result).element2D[i][0]
					= ((IntegerTensor)aTensor).element2D[i][columnNumber];
				}
			}

		else{
			LogEditor.print("***** ERROR ***** Tensor.getColumn(): ");
			LogEditor.print("Type of original Tensor is unknown.");
		}
  }

public void reshape
  (	Tensor aTensor)

  {
	// Copies elements in row-major order into this tensor's shape, using counters p, q and r that
	// wrap like an odometer. Only the rank pairs 2 to 2, 2 to 3 and 3 to 2 are handled, and
	// element counts are not compared.
	Tensor result = this;

	int i,j,k,p,q,r;
	int ni,nj,nk;
	int mj,mk;

    double dval;
    int ival;

	boolean errorFlag = false;

	if(aTensor instanceof DoubleTensor){

		switch(aTensor.rank){
		case RANK2:
			ni = aTensor.getLength(DIM_1ST);
			nj = aTensor.getLength(DIM_2ND);

			switch(result.rank){
			case RANK2:
					mj = result.getLength(DIM_2ND);
					p = q = 0;

				for(i=0; i<ni; i++){
					for(j=0; j<nj; j++){
						dval = ((DoubleTensor)aTensor).element2D[i][j];

						// The column counter wraps at the result's column count. For a 2 by 3
						// source into a 3 by 2 result, a00 and a01 fill row 0, then q reaches 2,
						// so a02 starts row 1 at [1][0].
						if(q >= mj){
							q = 0;
							p++;
							}

						((DoubleTensor)result).element2D[p][q]
							= dval;

						q++;
						}
					}

				break;

			case RANK3:
					mj = result.getLength(DIM_2ND);
					mk = result.getLength(DIM_3RD);
					p = q = r = 0;

				for(i=0; i<ni; i++){
					for(j=0; j<nj; j++){
						dval = ((DoubleTensor)aTensor).element2D[i][j];

						// The innermost counter q runs over the result's third dimension and p
						// over its second. When p also wraps, r moves to the next first index,
						// filling element3D[r][p][q] in row-major order.
						if(q >= mk){
							q = 0;
							p++;
							if(p >= mj){
								p = 0;
								r++;
								}
							}

						((DoubleTensor)result).element3D[r][p][q]
							= dval;

						q++;
						}
					}

				break;

			default:
				errorFlag = true;
				break;

				}

			break;

		case RANK3:
			ni = aTensor.getLength(DIM_1ST);
			nj = aTensor.getLength(DIM_2ND);
			nk = aTensor.getLength(DIM_3RD);

			switch(result.rank){
			case RANK2:
					mj = result.getLength(DIM_2ND);
					p = q = 0;

				// A rank-3 source is read with the first index outermost and the last innermost,
				// matching the flattening used for rank-2 sources.
				for(r=0; r<ni; r++){
					for(j=0; j<nj; j++){
						for(k=0; k<nk; k++){
							dval = ((DoubleTensor)aTensor).element3D[r][j][k];

							if(q >= mj){
								q = 0;
								p++;
								}

							((DoubleTensor)result).element2D[p][q]
								= dval;

							q++;
							}
						}
					}

				break;

				default:
					errorFlag = true;
					break;

				}

			break;

			default:
				errorFlag = true;
			}

		}

	else if(aTensor instanceof IntegerTensor){

		switch(aTensor.rank){
		case RANK2:
			ni = aTensor.getLength(DIM_1ST);
			nj = aTensor.getLength(DIM_2ND);

			switch(result.rank){
			case RANK2:
					mj = result.getLength(DIM_2ND);
					p = q = 0;

				for(i=0; i<ni; i++){
					for(j=0; j<nj; j++){
						ival = ((IntegerTensor)aTensor).element2D[i][j];

						if(q >= mj){
							q = 0;
							p++;
							}

						((IntegerTensor)result).element2D[p][q]
							= ival;

						q++;
						}
					}

				break;

			case RANK3:
					mj = result.getLength(DIM_2ND);
					mk = result.getLength(DIM_3RD);
					p = q = r = 0;

				for(i=0; i<ni; i++){
					for(j=0; j<nj; j++){
						ival = ((IntegerTensor)aTensor).element2D[i][j];

						if(q >= mk){
							q = 0;
							p++;
							if(p >= mj){
								p = 0;
								r++;
								}
							}

						((IntegerTensor)result).element3D[r][p][q]
							= ival;

						q++;
						}
					}

				break;

			default:
				errorFlag = true;
				break;

				}

			break;

		case RANK3:
			ni = aTensor.getLength(DIM_1ST);
			nj = aTensor.getLength(DIM_2ND);
			nk = aTensor.getLength(DIM_3RD);

			switch(result.rank){
			case RANK2:
					mj = result.getLength(DIM_2ND);
					p = q = 0;

				// Here k, i and j index the source's first, second and third dimensions, so the
				// traversal order is the same as in the DoubleTensor branch.
				for(k=0; k<ni; k++){
					for(i=0; i<nj; i++){
						for(j=0; j<nk; j++){
							ival = ((IntegerTensor)aTensor).element3D[k][i][j];

							if(q >= mj){
								q = 0;
								p++;
								}

							((IntegerTensor)result).element2D[p][q]
								= ival;

							q++;
							}
						}
					}

				break;

			default:
				errorFlag = true;
			}

		break;

			default:
				errorFlag = true;
			}

		}

	else{
		LogEditor.print("***** ERROR ***** Tensor.reshape_(): ");
		LogEditor.print("Type of original Tensor is unknown.");
		}

	// Unsupported rank pairs leave this tensor unchanged and only produce a warning. Callers get
	// no return value to test.
	if(errorFlag == true){
		LogEditor.print("***** WARNING ***** Tensor.reshape():");
		LogEditor.print(" Couple of ranks is not proper.");
		LogEditor.print(" Original tensor rank =." + aTensor.rank);
		LogEditor.print(" Resultl tensor rank =." + result.rank);
		}
  }

////////////////////////////////

/**
 * Reads resorce/fileName: comma-separated values, one row per line, blank lines skipped. Logs and
 * returns null when the file can't be read.
 */
protected static List<String[]> readRows(String fileName)
	{
	try{
		List<String[]> rows = new ArrayList<String[]>();
		// The path is relative to the process working directory. Each line is trimmed before
		// splitting, so "1, 2 ,3" becomes ["1", "2", "3"].
		for(String line : Files.readAllLines(Paths.get("resorce", fileName))){
			// Whitespace-only lines are dropped, so row indices count non-empty lines only.
			if(line.trim().length() > 0) rows.add(line.trim().split("\\s*,\\s*"));
			}
		return(rows);
		}
	catch(IOException e){
		LogEditor.print("***** ERROR ***** Tensor.loadtxt(): ");
		LogEditor.print(" Cannot read resorce/" + fileName + ": " + e);
		// Null rather than an empty list tells a caller the read failed, as opposed to a file with
		// no rows.
		return(null);
		}
	}

/**
 * Writes toString(), which loadtxt reads back, to resorce/fileName. Logs and returns false when
 * the file can't be written.
 */
protected boolean writeText(String fileName)
	{
	try{
		// Files.writeString encodes as UTF-8 and replaces any existing file. The trailing newline
		// ends the last row.
		Files.writeString(Paths.get("resorce", fileName), toString() + "\n");
		return(true);
		}
	catch(IOException e){
		LogEditor.print("***** ERROR ***** Tensor.savetxt(): ");
		LogEditor.print(" Cannot write resorce/" + fileName + ": " + e);
		return(false);
		}
	}

}
