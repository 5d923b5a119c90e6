/*
 * Executes one of three stack instructions, chosen by kind, on an OperationContext's integer
 * stack.
 */
package app.render;

public class StackOperation extends Operation {
    public final int kind;

    public StackOperation(int kind) {
        this.kind = kind;
    }

    @Override
    public void execute(OperationContext context) {
        int n1, n2;
        switch (kind) {
            case 0:
                // clear
                IntStack stack = context.stack;
                // Zeroes only the used slots, then resets the count.
                ArrayUtil.clear(stack.values, 0, stack.count);
                stack.count = 0;
                break;
            case 1:
                // or
                n1 = context.pop();
                n2 = context.pop();
                context.stack.push((n2 != 0 || n1 != 0) ? 1 : 0);
                break;
            default:
                // idiv
                n1 = context.pop();
                n2 = context.pop();
                context.stack.push(n2 / n1);
                break;
        }
    }
}
