package n0;

public interface h_2 extends w1.f {
}
