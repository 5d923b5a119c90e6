/*
 * Evaluates a two-operand formula: each stored operand string is resolved to a number through the
 * context, then the operation combines the first value with the second.
 */
package app.chart;

public class BinaryFormula extends Formula
{
	public String firstOperand;
	public String secondOperand;
	public BinaryOperation operation;

	@Override
	public final double evaluate(FormulaContext provider)
	{
		double first = FormulaUtil.evaluateOperand(this.firstOperand, provider);
		double second = FormulaUtil.evaluateOperand(this.secondOperand, provider);
		return operation.apply(first, second);
	}

	public BinaryFormula(String[] formulaParts, BinaryOperation operation)
	{
		// Index 0 is not stored, so for {"op", "a", "b"} the operands become "a" and "b"; any
		// parts past index 2 are ignored.
		if (formulaParts.length < 3)
			throw new IllegalArgumentException("Wrong number of formula parts.\r\nParameter name: formulaParts");
		this.firstOperand = formulaParts[1];
		this.secondOperand = formulaParts[2];
		this.operation = operation;
	}
}
