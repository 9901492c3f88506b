#include "shapes.h"

int area(struct rect r) { return r.width * r.height; }

int main(void) {
  struct rect r = {2, 3};
  int size = area(r);
  return size + missing;
}
