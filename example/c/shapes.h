struct rect {
  int width;
  int height;
};

int area(struct rect r);
