package norterex;

class CancelledException2 extends CancelledException {
}
