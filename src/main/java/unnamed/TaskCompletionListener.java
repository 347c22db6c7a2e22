package unnamed;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import kotlinx.coroutines.CancellableContinuation;

public final class TaskCompletionListener implements OnCompleteListener {
   public final CancellableContinuation continuation;

   public TaskCompletionListener(CancellableContinuation continuation) {
      this.continuation = continuation;
   }

   @Override
   public final void onComplete(Task task) {
      // A task cancelled without an exception cancels the continuation and never reaches resumeWith.
      Exception exception = task.getException();
      CancellableContinuation continuation = this.continuation;
      Object result;
      if (exception == null) {
         if (task.isCanceled()) {
            continuation.cancel(null);
            return;
         }

         int marker = TaskUtils.marker;
         result = task.getResult();
      } else {
         int marker = TaskUtils.marker;
         // The exception is wrapped by createFailure and then passed to resumeWith like an ordinary result.
         result = ResultUtils.createFailure(exception);
      }

      continuation.resumeWith(result);
   }
}
