/*
 * Fetches one page at a time and hands each non-null page, with its info, to the listener, only
 * while the task is ready and active.
 */
package app.chart;

public class PagedFetchTask extends FetchTask<FetchRequest, FetchResult>
{
	public int limit;
	public int currentIndex = 0;

	@Override
	public final boolean isReady()
	{
		return super.isReady() && StateChecks.isAvailable(document.state);
	}

	public final void fetchNext(boolean reset)
	{
		if (isReady() && isActive())
		{
			ResultInfo info = new ResultInfo();
			if (reset)
			{
				// limit holds the start index, so with a start of 3, fetchNext(true) fetches index
				// 3 and a later fetchNext(false) fetches 4.
				currentIndex = limit;
			}
			else
			{
				currentIndex++;
			}
			PageData result = fetchPage(currentIndex, limit, info);
			FetchResult update = null;
			if (result != null)
			{
				update = new FetchResult(result, info);
			}
			if (update != null)
			{
				try
				{
					listener.onResult(update);
				}
				catch (Exception e2)
				{
					throw new FetchException(e2);
				}
			}
		}
	}

	public PagedFetchTask(Document doc, FetchRequest request, int pageSize, int startIndex)
	{
		super(doc, request, pageSize);
		this.limit = startIndex;
	}
}
