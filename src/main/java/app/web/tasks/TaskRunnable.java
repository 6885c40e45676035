package app.web.tasks;

import androidx.media3.exoplayer.source.MediaLoadData;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.source.MediaSourceEventListener;
import androidx.work.impl.WorkDatabase;

import com.ixtavan.tv.web.WebBridge;

import java.util.List;
import java.util.concurrent.CountDownLatch;

// Runnable com várias variantes, escolhidas por `kind`.
public final class TaskRunnable implements Runnable {
    public final int kind;
    public final Object first;   // kind0: WebBridge | kind1: MediaSourceEventListener.EventDispatcher | kind2: List de Scheduler | kind3: Ref.ObjectRef
    public final Object second;  // kind0: String | kind1: MediaSourceEventListener | kind2: WorkGenerationalId | kind3: Function0
    public final Object third;   // kind0: String | kind1: MediaSource.MediaPeriodId | kind2: Configuration | kind3: valor em caso de falha
    public final Object fourth;  // kind0: String | kind1: MediaLoadData | kind2: WorkDatabase | kind3: CountDownLatch

    public TaskRunnable(Object first, Object second, Object third, Object fourth, int kind) {
        this.kind = kind;
        this.first = first;
        this.second = second;
        this.third = third;
        this.fourth = fourth;
    }

    @Override
    public final void run() {
        // kind sets both the branch and the types expected in first through fourth; a mismatch
        // throws ClassCastException. Any kind above 2 runs the latch branch.
        switch (kind) {
            case 0:
                WebBridge.showSimpleAlert(((WebBridge) first), ((String) second), ((String) third), ((String) fourth));
                return;

            case 1: {
                ((MediaSourceEventListener) second).onUpstreamDiscarded(
                        ((MediaSourceEventListener.EventDispatcher) first).windowIndex,
                        (MediaSource.MediaPeriodId) third,
                        (MediaLoadData) fourth
                );
                return;
            }

            case 2: {
                List schedulers = (List) first;
                // Every scheduler in the list is called first, and only then is the same list
                // passed to Schedulers.schedule.
                for (androidx.work.impl.Scheduler scheduler : (List<androidx.work.impl.Scheduler>) schedulers) {
                    scheduler.cancel(((androidx.work.impl.model.WorkGenerationalId) second).getWorkSpecId());
                }
                androidx.work.impl.Schedulers.schedule((androidx.work.Configuration) third, (WorkDatabase) fourth, schedulers);
                return;
            }

            default: {
                // Executa o bloco, guarda o resultado (ou o valor de falha) e libera quem espera.
                kotlin.jvm.functions.Function0 block = (kotlin.jvm.functions.Function0) second;
                // The result is stored into first before countDown, and the latch's happens-before
                // edge lets the awaiting thread read it.
                Object result;
                try {
                    result = block.invoke();
                } catch (Throwable t) {
                    // Any Throwable from the block is caught, so a failing block still reaches the
                    // countDown below.
                    result = kotlin.ResultKt.createFailure(t);
                }

                // A Result.Failure is replaced by third, the value kept for failure.
                if (result instanceof kotlin.Result.Failure) {
                    result = third;
                }

                ((kotlin.jvm.internal.Ref.ObjectRef) first).element = result;
                ((CountDownLatch) fourth).countDown();
            }

        }

    }
}
