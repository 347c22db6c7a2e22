package unnamed;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

public final class TaskCompletionListener implements OnCompleteListener {
   public final Continuation continuation;

   public TaskCompletionListener(CancellableContinuation continuation) {
      this.continuation = continuation;
   }

   @Override
   public final void onComplete(Task task) {
      // A task cancelled without an exception resumes through o(null) and never reaches f.
      Exception exception = task.getException();
      Continuation continuation = this.continuation;
      Object result;
      if (exception == null) {
         if (task.isCanceled()) {
            continuation.o(null);
            return;
         }

         int marker = TaskUtils.marker;
         result = task.getResult();
      } else {
         int marker = TaskUtils.marker;
         // The exception is wrapped by createFailure and then passed to f like an ordinary result.
         result = ResultUtils.createFailure(exception);
      }

      continuation.f(result);
   }
}
